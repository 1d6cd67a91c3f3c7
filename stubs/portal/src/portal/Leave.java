// Stand-in for the school's server, written for the app's calls: the leave area.
package portal;

final class Leave {
    static void register() {
    }
}
