/*
 * STAND-IN plumbing: a Robolectric shadow of BluetoothGatt that behaves as Robolectric's own and
 * also hands every write to the FFF2 characteristic to Elm327AdapterStandIn, which answers through
 * FFF1 notifications. Named in @Config(shadows = …) by the start command and the tests that talk
 * to the adapter. Test class path only.
 */
package com.lantaza.s1.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class Elm327GattShadow extends ShadowBluetoothGatt {
    @RealObject private BluetoothGatt gatt;

    @Implementation
    @Override
    protected int writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
        int status = super.writeCharacteristic(characteristic, value, writeType);
        Elm327AdapterStandIn adapter = Elm327AdapterStandIn.get();
        if (status == 0 && adapter != null && Elm327AdapterStandIn.WRITE.equals(characteristic.getUuid())) {
            adapter.written(gatt, value);
        }
        return status;
    }
}
