/*
 * Adapts a VpnViewModel into a (SpeedUnit) -> Unit that forwards each chosen unit to setSpeedUnit.
 */
package cloud.raldaza.app

import cloud.raldaza.app.ui.SpeedUnit
import cloud.raldaza.app.ui.viewmodel.VpnViewModel

private class SetSpeedUnitRef(
    private val viewModel: VpnViewModel,
) : (SpeedUnit) -> Unit {
    override fun invoke(unit: SpeedUnit) {
        viewModel.setSpeedUnit(unit)
    }
}
