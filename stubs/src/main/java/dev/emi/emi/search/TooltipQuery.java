// Stand-in for EMI's TooltipQuery.
package dev.emi.emi.search;

public class TooltipQuery {
}
