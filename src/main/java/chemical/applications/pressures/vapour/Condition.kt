/*
 * An immutable value holder for two flags, a compound index and three strings.
 */
package chemical.applications.pressures.vapour

data class Condition(
    val isA: Boolean,
    val isV: Boolean,
    val compound: Int,
    val V1: String,
    val U1: String,
    val U2: String
)
