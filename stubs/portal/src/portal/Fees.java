// Stand-in for the school's server, written for the app's calls: the fees and payment area.
package portal;

final class Fees {
    static void register() {
    }
}
