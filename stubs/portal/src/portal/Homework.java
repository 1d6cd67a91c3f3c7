// Stand-in for the school's server, written for the app's calls: the homework area.
package portal;

final class Homework {
    static void register() {
    }
}
