// Stand-in for the school's server, written for the app's calls: the attendance area.
package portal;

final class Attendance {
    static void register() {
    }
}
