/*
 * Holds one property name and its value as public strings, which Properties_Class shows as one
 * row.
 */
package chemical.applications.pressures.vapour;

public class Properties_Vars {

    public String property;
    public String value;

    public Properties_Vars() {
    }

    public Properties_Vars(String property, String value) {
        this.property = property;
        this.value = value;

    }
}
