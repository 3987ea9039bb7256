/* Stand-in for the deduction service client: the in-process deduction service. */
package fr.belmerix.gind.gov.deduction.client;

import fr.belmerix.gind.gov.deduction.Deduction;

public class DeductionClient implements Deduction {

    private static final DeductionClient INSTANCE = new DeductionClient();

    public static Deduction createClient(String address) {
        return INSTANCE;
    }
}
