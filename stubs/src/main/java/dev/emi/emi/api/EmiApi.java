// Stand-in for EMI's EmiApi.
package dev.emi.emi.api;

public class EmiApi {
}
