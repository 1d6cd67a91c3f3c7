// Stand-in for the school's server, written for the app's calls: the academic reports, marks and activity grades area.
package portal;

final class Reports {
    static void register() {
    }
}
