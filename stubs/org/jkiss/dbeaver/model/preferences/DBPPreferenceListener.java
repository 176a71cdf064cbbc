/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.model.preferences;

@FunctionalInterface
public interface DBPPreferenceListener {

    void preferenceChange(PreferenceChangeEvent event);

    class PreferenceChangeEvent {
        private final String property;

        public PreferenceChangeEvent(String property) {
            this.property = property;
        }

        public String getProperty() {
            return property;
        }
    }
}
