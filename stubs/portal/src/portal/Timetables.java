// Stand-in for the school's server, written for the app's calls: the timetables and live classes area.
package portal;

final class Timetables {
    static void register() {
    }
}
