// Stand-in for the school's server, written for the app's calls: the profiles, bus, settings, contact, feedback and rating area.
package portal;

final class Profiles {
    static void register() {
    }
}
