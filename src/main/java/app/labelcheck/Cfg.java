/*
 * Holds fixed settings: the donation payee numbers returned as typed text, and the update document
 * address, a mutable static that tests and the start overwrite before they launch the activity.
 */
package app.labelcheck;

/** The app's settings: the payee numbers for donations and where updates are looked up. */
final class Cfg {
    private Cfg() {}

    /** Where the version document is fetched; the start and the tests point it at this machine. */
    static String updateUrl = "https://labelcheck.example/version.json";

    /** The Swish payee number, as a person types it. */
    static String swishRaw() { return "070-174 06 05"; }

    /** The Vipps / MobilePay number, as a person types it. */
    static String vippsRaw() { return "070-174 06 12"; }
}
