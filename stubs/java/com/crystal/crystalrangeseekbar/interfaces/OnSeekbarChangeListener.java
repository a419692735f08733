// Stand-in for the CrystalRangeSeekbar library: listener told the selected value of a CrystalSeekbar.
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnSeekbarChangeListener {
    void valueChanged(Number value);
}
