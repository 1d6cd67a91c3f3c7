// Stand-in for the school's server, written for the app's calls: the class diary and approvals area.
package portal;

final class ClassDiary {
    static void register() {
    }
}
