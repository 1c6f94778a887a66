/*
 * Respray panel callback. In garage mode 2 it shows "Ok" only when the chosen type or value
 * differs from the selected car's current one and the money covers the respray price. In every
 * mode it then stores the value and applies the color with the value as its top byte.
 */
package dare.mobile;

import unnamed.GameState;

final class SlotChangeListener extends ResprayPanel
{

    private final GarageScreen owner;

    SlotChangeListener(GarageScreen garageScreen)
    {
        owner = garageScreen;
    }

    public final void onAlphaChanged(int carType, int color, int value)
    {
        if(GarageScreen.getMode(owner) == 2)
        {
            int minimumValue = GameState.getCarType(GarageScreen.getSelectedCar(owner));
            // A car type of -1 is replaced by the model count before comparing.
            if(minimumValue == -1)
                minimumValue = GameState.getCarModelCount();
            if(minimumValue == carType && value == GameState.getCarLevel(GarageScreen.getSelectedCar(owner)))
            {
                owner.setLeftLabel(null);
            } else if(GameState.getMoney() >= GameState.getResprayPrice(carType))
            {
                owner.setLeftLabel(owner.localize(".ok", "Ok"));
            } else   
            {
                owner.setLeftLabel(null);
            }
        }
        GarageScreen.setAlpha(owner, value);
        // The value becomes the top byte: color 0x00FF8800 with value 0x80 gives 0x80FF8800.
        GarageScreen.applyCarColor(owner, color & 0xffffff | value << 24, true);
    }
}
