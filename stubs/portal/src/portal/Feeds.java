// Stand-in for the school's server, written for the app's calls: the feeds and notifications area.
package portal;

final class Feeds {
    static void register() {
    }
}
