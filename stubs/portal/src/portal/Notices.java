// Stand-in for the school's server, written for the app's calls: the notice board, pinned messages and attachments area.
package portal;

final class Notices {
    static void register() {
    }
}
