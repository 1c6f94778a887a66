/*
 * Garage option list in which option 0 is always selectable and each later option depends on a
 * GameState flag of the selected car. On each selection change it shows "Ok" only when the option
 * is selectable and affordable, then updates the stat targets and repaints.
 */
package dare.mobile;

import unnamed.GameState;
import unnamed.OptionPicker;

final class ChoiceMenu extends OptionPicker
{

    private final GarageScreen owner;

    ChoiceMenu(GarageScreen garageScreen, String alternatives[], String backText, int selectedOption)
    {
        super(alternatives, null, 0);
        owner = garageScreen;
    }

    public final boolean isSelectable(int optionIndex)
    {
        // Option n from 1 up is governed by car flag n - 1.
        if(optionIndex > 0)
            return GameState.isCarFlagSet(optionIndex - 1, GarageScreen.getSelectedCar(owner));
        else
            return true;
    }

    public final void onSelectionChanged(int oldIndex, int newIndex)
    {
        // The upgrade cost is computed from the selected car, the option index and that car's base
        // cost.
        if(isSelectable(newIndex) && GameState.getMoney() >= GameState.getUpgradeCost(GarageScreen.getSelectedCar(owner), newIndex, GarageScreen.getCars(owner)[GarageScreen.getSelectedCar(owner)].getCost()))
        {
            owner.setLeftLabel(owner.localize(".ok", "Ok"));
        } else   
        {
            owner.setLeftLabel(null);
        }
        // The sign of stat value 4 flips when the selection moves onto or off option 0: 0 to 2
        // flips it, 2 back to 0 restores it, and 1 to 2 leaves it.
        if(oldIndex == 0 || newIndex == 0)
            GarageScreen.getStatValues(owner)[4] = -GarageScreen.getStatValues(owner)[4];
        owner.setStatTargets(newIndex);
        repaint();
    }
}
