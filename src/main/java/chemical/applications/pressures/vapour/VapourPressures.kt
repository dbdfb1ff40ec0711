/*
 * Computes vapour pressures and boiling temperatures for a compound from two correlations: Perry,
 * with five constants and a valid temperature range, and Antoine, with three constants. Each
 * constant is read by the compound index from parallel string-array resources. Pressure methods
 * evaluate the formula directly. Boiling-point methods invert it, using bisection for a starting
 * temperature and then a fixed number of Newton steps. The range and constants methods build
 * display strings. No state is kept between calls; every method rereads the resources, and the
 * index must be valid in every array it touches.
 */
package chemical.applications.pressures.vapour

import android.content.Context
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow

class VapourPressures {
    /**
     * The pressure is always computed first and then discarded when t lies outside the compound's
     * range. t must be positive for ln(t); t = 0 makes b1 infinite.
     */
    fun getPerryVapourPressure(context: Context, compound: Int, t: Double): Double {
        // Equation
        // variables: A,B,C,D,E and temperature T
        // P = exp(A + B/T + C*log(T) + D*T**E)
        // P [=] Pa
        val resources = context.resources
        val string_array_a = resources.getStringArray(R.array.perry_a)
        val valueA = string_array_a[compound].toDouble()
        val string_array_b = resources.getStringArray(R.array.perry_b)
        val valueB = string_array_b[compound].toDouble()
        val string_array_c = resources.getStringArray(R.array.perry_c)
        val valueC = string_array_c[compound].toDouble()
        val string_array_d = resources.getStringArray(R.array.perry_d)
        val valueD = string_array_d[compound].toDouble()
        val string_array_e = resources.getStringArray(R.array.perry_e)
        val valueE = string_array_e[compound].toDouble()
        val string_array_min = resources.getStringArray(R.array.perry_min)
        val min = string_array_min[compound].toDouble()
        val string_array_max = resources.getStringArray(R.array.perry_max)
        val max = string_array_max[compound].toDouble()
        // compute Pressure
        val b1 = valueB / t
        val c1 = valueC * ln(t)
        val d1 = valueD * t.pow(valueE)

        val pressure = exp(valueA + b1 + c1 + d1)

        // Both bounds are inclusive: t exactly equal to min or max returns the pressure, not NaN.
        return if (t < min || t > max) {
            Double.NaN
        } else {
            pressure
        }
    }

    /**
     * Finds T where the Perry pressure equals p. Bisection over the compound's [min, max] range
     * supplies a start, then Newton refines it. The result is NaN when p is below the pressure at
     * min or above the pressure at max. The Newton result itself is never checked against the
     * range.
     */
    fun getPerryBoilingPoint(context: Context, compound: Int, p: Double): Double {
        // Perry equation
        // P = exp(A + B/T + C*log(T) + D*T**E)
        // T and P iteration
        val resources = context.resources
        val string_array_a = resources.getStringArray(R.array.perry_a)
        val valueA = string_array_a[compound].toDouble()
        val string_array_b = resources.getStringArray(R.array.perry_b)
        val valueB = string_array_b[compound].toDouble()
        val string_array_c = resources.getStringArray(R.array.perry_c)
        val valueC = string_array_c[compound].toDouble()
        val string_array_d = resources.getStringArray(R.array.perry_d)
        val valueD = string_array_d[compound].toDouble()
        val string_array_e = resources.getStringArray(R.array.perry_e)
        val valueE = string_array_e[compound].toDouble()
        val string_array_min = resources.getStringArray(R.array.perry_min)
        val min = string_array_min[compound].toDouble()
        val string_array_max = resources.getStringArray(R.array.perry_max)
        val max = string_array_max[compound].toDouble()
        // BUBBLE POINT T,
        // iterative solution
        // starting point is the average
        var initialGuessBubblePoint = (min + max) / 2.0
        var bisections = 0
        var right = max
        var left = min
        // Each pass halves [left, right], keeping the half where f changes sign between left and
        // the midpoint. For example, with left 300 and right 500 the midpoint is 400; if
        // f(300)*f(400) < 0, right becomes 400, otherwise left does. If f is NaN, no branch
        // matches and the interval is left unchanged.
        while (bisections < 100) {
            bisections++
            initialGuessBubblePoint = (left + right) / 2.0
            val f1 =
                exp(valueA + valueB / left + ln(left) * valueC + left.pow(valueE) * valueD) - p
            val f2 = exp(
                valueA + valueB / initialGuessBubblePoint + ln(initialGuessBubblePoint) * valueC +
                    initialGuessBubblePoint.pow(valueE) * valueD
            ) - p
            val f1f2 = f1 * f2
            if (f1f2 < 0) {
                right = initialGuessBubblePoint
            } else if (f1f2 > 0) {
                left = initialGuessBubblePoint
            } else if (f1f2 == 0.0) {
                break
            }
            // solveRatio returns smaller/larger, so bisection stops once the bracket is narrow
            // relative to its size. For example, 400 and 400.03 give about 0.99993, which ends the
            // loop. Otherwise it stops after 100 passes.
            val n = solveRatio(left, right)
            if (n < 0.9999) {
                continue
            }
            break
        }
        // The midpoint can only be non-finite when min or max is non-finite; in that case Newton
        // starts from 444.0.
        if (initialGuessBubblePoint.isNaN() || initialGuessBubblePoint.isInfinite()) {
            // fall back to a fixed guess
            initialGuessBubblePoint = 444.0
        }
        // calc
        // final bubble
        // point, newton approach
        var newtonSteps = 0
        // Runs exactly 26 Newton updates (steps 0 through 25) with no convergence test. The
        // denominator is dP/dT factored as exp(D*T^E) * T^(C-2) * exp(A+B/T) * (D*E*T^(E+1) + C*T
        // - B), which equals P*(D*E*T^(E-1) + C/T - B/T^2), because exp(C*ln T) = T^C.
        while (newtonSteps <= 25) {
            // divide by the derivative of the Perry equation with respect to T
            initialGuessBubblePoint -=
                (
                    exp(
                        valueA + valueB / initialGuessBubblePoint +
                            ln(initialGuessBubblePoint) * valueC +
                            initialGuessBubblePoint.pow(valueE) * valueD
                    ) -
                        p
                    ) /
                (
                    exp(initialGuessBubblePoint.pow(valueE) * valueD) *
                        initialGuessBubblePoint.pow(valueC - 2.0) *
                        (
                            valueD * valueE * exp(valueA + valueB / initialGuessBubblePoint) *
                                initialGuessBubblePoint.pow(valueE + 1.0) +
                                exp(valueA + valueB / initialGuessBubblePoint) *
                                (valueC * initialGuessBubblePoint - valueB)
                            )
                    )
            newtonSteps++
        }
        // check
        // final solution
        val pressureAtMin =
            exp(
                valueA + valueB / min + ln(min) * valueC + min.pow(valueE) * valueD
            )
        val pressureAtMax =
            exp(
                valueA + valueB / max + ln(max) * valueC + valueD * max.pow(valueE)
            )
        return if (p < pressureAtMin || p > pressureAtMax) {
            Double.NaN
        } else {
            initialGuessBubblePoint
        }
    }

    /**
     * Evaluates Antoine directly with no range check; the result is in kPa and t is in K. At t =
     * -C the division makes the exponent infinite.
     */
    fun getAntoineVapourPressure(context: Context, compound: Int, t: Double): Double {
        /* equation
 P = exp(A - B/(T+C))
 P [=] kPa
 T [=] K */
        val resources = context.resources
        val string_array_a = resources.getStringArray(R.array.antoine_a)
        val valueA = string_array_a[compound].toDouble()
        val string_array_b = resources.getStringArray(R.array.antoine_b)
        val valueB = string_array_b[compound].toDouble()
        val string_array_c = resources.getStringArray(R.array.antoine_c)
        val valueC = string_array_c[compound].toDouble()
        // get pressure
        val exponent = valueA - valueB / (t + valueC)
        return exp(exponent)
    }

    /**
     * Unlike the Perry version, the bisection bracket is a fixed 100 to 2000 rather than
     * per-compound, and the returned value is never range-checked. If f has the same sign at both
     * ends, every pass takes the f1f2 > 0 branch, min climbs toward 2000, and Newton starts near
     * the top of the bracket.
     */
    fun getAntoineBoilingPoint(context: Context, compound: Int, p: Double): Double {
        /* Solve for T, using P
     at equilibrium, vap P is equal to sys P
     a bisection search gives a starting temperature,
     then a newton approach refines it */
        val resources = context.resources
        val string_array_a = resources.getStringArray(R.array.antoine_a)
        val valueA = string_array_a[compound].toDouble()
        val string_array_b = resources.getStringArray(R.array.antoine_b)
        val valueB = string_array_b[compound].toDouble()
        val string_array_c = resources.getStringArray(R.array.antoine_c)
        val valueC = string_array_c[compound].toDouble()
        var initialTemperature = 444.15
        var min = 100.0
        var max = 2000.0
        // bisection search for a starting point
        var bisections = 0
        // The pre-increment lets the body run for bisections 1 through 100.
        while (++bisections <= 100) {
            initialTemperature = (min + max) / 2.0
            val f1 = exp(valueA - valueB / (min + valueC)) - p
            val f2 = exp(valueA - valueB / (initialTemperature + valueC)) - p
            val f1f2 = f1 * f2
            if (f1f2 < 0) {
                // root lies in the lower half
                max = initialTemperature
            } else if (f1f2 > 0) {
                min = initialTemperature
            } else if (f1f2 == 0.0) {
                break
            } // done
            // This is the same relative-width stop as in the Perry bisection; a ratio of at least
            // 0.9999 ends the search.
            val n = solveRatio(min, max)
            if (n < 0.9999) {
                continue
            }
            break
        }
        var newtonSteps = 0
        // fall back to a fixed guess
        if (initialTemperature.isNaN() || initialTemperature.isInfinite()) {
            initialTemperature = 444.0
        }
        // newton approach
        while (newtonSteps <= 25) {
            // The derivative of exp(A - B/(T+C)) with respect to T is exp(A - B/(T+C)) *
            // B/(T+C)^2, which forms the Newton denominator. As in the Perry method, exactly 26
            // steps run with no convergence test.
            val shifted = initialTemperature + valueC
            val exponent = valueA - valueB / shifted
            initialTemperature -=
                (exp(exponent) - p) / (exp(exponent) * valueB / shifted.pow(2.0))
            newtonSteps++
        }
        return initialTemperature
    }

    /**
     * Builds "min unit < T < max unit" by converting each stored Kelvin bound to the requested
     * unit through ValueAndUnit and reading its OUT text. OUT!! throws if setVAU leaves OUT null.
     */
    fun getPerryTRange(
        context: Context,
        compound: Int,
        unit: String,
        resultMode: Int,
        decimals: Int,
        separator: Int
    ): String {
        val resources = context.resources
        // temperature range wanted as output
        val string_array_min = resources.getStringArray(R.array.perry_min)
        val min = string_array_min[compound].toDouble()
        val string_array_max = resources.getStringArray(R.array.perry_max)
        val max = string_array_max[compound].toDouble()
        // convert to the requested unit
        val va = ValueAndUnit(context)
        va.setVAU(22, 1, min, "K", unit, resultMode, decimals, separator, false, false, true)
        var range = va.OUT!!.text.toString()
        range += " $unit < T < "
        // The single ValueAndUnit instance is reused, so the first bound's text must be read from
        // OUT before this second call overwrites it.
        va.setVAU(22, 1, max, "K", unit, resultMode, decimals, separator, false, false, true)
        range += va.OUT!!.text.toString()
        range += " $unit"
        return range
    }

    /**
     * Converts the Perry pressures at the range ends (p0 at min, p1 at max, both in Pa) to the
     * requested unit and formats them as "p0 unit < P < p1 unit". The same reuse order of one
     * ValueAndUnit instance applies.
     */
    fun getPerryPRange(
        context: Context,
        compound: Int,
        unit: String,
        resultMode: Int,
        decimals: Int,
        separator: Int
    ): String {
        val resources = context.resources
        val string_array_a = resources.getStringArray(R.array.perry_a)
        val A = string_array_a[compound].toDouble()
        val string_array_b = resources.getStringArray(R.array.perry_b)
        val B = string_array_b[compound].toDouble()
        val string_array_c = resources.getStringArray(R.array.perry_c)
        val C = string_array_c[compound].toDouble()
        val string_array_d = resources.getStringArray(R.array.perry_d)
        val D = string_array_d[compound].toDouble()
        val string_array_e = resources.getStringArray(R.array.perry_e)
        val E = string_array_e[compound].toDouble()
        val string_array_min = resources.getStringArray(R.array.perry_min)
        val min = string_array_min[compound].toDouble()
        val string_array_max = resources.getStringArray(R.array.perry_max)
        val max = string_array_max[compound].toDouble()
        // P = exp(A + B/T + C*log(T) + D*T**E)
        // P [=] Pa
        val exponentAtMin =
            A + B / min + ln(min) * C + min.pow(E) * D
        val p0 = exp(exponentAtMin)
        val exponentAtMax =
            A + B / max + ln(max) * C + D * max.pow(E)
        val p1 = exp(exponentAtMax)
        // parse to appropriate unit
        val va = ValueAndUnit(context)
        va.setVAU(19, 1, p0, "Pa", unit, resultMode, decimals, separator, false, false, true)
        var range = va.OUT!!.text.toString()
        range += " $unit < P < "
        va.setVAU(19, 1, p1, "Pa", unit, resultMode, decimals, separator, false, false, true)
        range += va.OUT!!.text.toString()
        range += " $unit"
        return range
    }

    /**
     * Builds a CRLF-separated text block: the equation heading resource, the formula with its
     * units, the constants heading, and then a through e. The constants are copied as the raw
     * resource strings, without parsing, so they appear exactly as stored.
     */
    fun getPerryConstants(context: Context, compound: Int): String {
        // Retrieve and parse perry equation constants
        val resources = context.resources
        val string_array_a = resources.getStringArray(R.array.perry_a)
        val string_array_b = resources.getStringArray(R.array.perry_b)
        val string_array_c = resources.getStringArray(R.array.perry_c)
        val string_array_d = resources.getStringArray(R.array.perry_d)
        val string_array_e = resources.getStringArray(R.array.perry_e)
        var text = resources.getString(R.string.perry_equation)
        text += "\r\n\r\nP = exp(a+b/T+c*ln(T)+d*T^e)\r\n\r\nP [=] Pa\r\nT [=] K\r\n\r\n"
        text += resources.getString(R.string.constants)
        text += "\r\n"
        // format and parse
        text += "\r\n"
        text += "a = "
        text += string_array_a[compound]
        text += "\r\n"
        text += "b = "
        text += string_array_b[compound]
        text += "\r\n"
        text += "c = "
        text += string_array_c[compound]
        text += "\r\n"
        text += "d = "
        text += string_array_d[compound]
        text += "\r\n"
        text += "e = "
        text += string_array_e[compound]
        return text
    }

    /**
     * This is the same layout as getPerryConstants, but for the three Antoine constants, with
     * pressure given in kPa.
     */
    fun getAntoineConstants(context: Context, compound: Int): String {
        val resources = context.resources
        // Retrieve and parse antoine equation constants
        val string_array_a = resources.getStringArray(R.array.antoine_a)
        val string_array_b = resources.getStringArray(R.array.antoine_b)
        val string_array_c = resources.getStringArray(R.array.antoine_c)
        var text = resources.getString(R.string.antoine_equation)
        text += "\r\n\r\nP = exp(a-b/(T+c))\r\n\r\n"
        text += "P [=] kPa\r\n"
        text += "T [=] K\r\n\r\n"
        text += resources.getString(R.string.constants)
        text += "\r\n"
        // format and parse
        text += "\r\n"
        text += "a = "
        text += string_array_a[compound]
        text += "\r\n"
        text += "b = "
        text += string_array_b[compound]
        text += "\r\n"
        text += "c = "
        text += string_array_c[compound]
        return text
    }

    /**
     * For positive inputs, returns smaller/larger, which lies in (0, 1], with equal inputs giving
     * 1.0. For example, (300, 400) and (400, 300) both give 0.75.
     */
    private fun solveRatio(a: Double, b: Double): Double {
        return if (a > b) {
            b / a
        } else {
            a / b
        }
    }
}
