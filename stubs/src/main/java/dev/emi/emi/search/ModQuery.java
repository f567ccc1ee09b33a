// Stand-in for EMI's ModQuery.
package dev.emi.emi.search;

public class ModQuery {
}
