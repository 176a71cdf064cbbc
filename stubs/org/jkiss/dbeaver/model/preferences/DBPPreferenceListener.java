/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.model.preferences;

@FunctionalInterface
public interface DBPPreferenceListener {

    void preferenceChange(PreferenceChangeEvent event);

    class PreferenceChangeEvent {
        private final String property;
        private final Object oldValue;
        private final Object newValue;

        public PreferenceChangeEvent(String property, Object oldValue, Object newValue) {
            this.property = property;
            this.oldValue = oldValue;
            this.newValue = newValue;
        }

        public String getProperty() {
            return property;
        }

        public Object getOldValue() {
            return oldValue;
        }

        public Object getNewValue() {
            return newValue;
        }
    }
}
