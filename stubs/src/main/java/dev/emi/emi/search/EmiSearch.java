// Stand-in for EMI's EmiSearch.
package dev.emi.emi.search;

public class EmiSearch {
}
