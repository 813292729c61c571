/*
 * Groups MIDI controller pairs into NRPN entries: 99 and 98 select the parameter, 6 opens an entry
 * with its data MSB, 38 sets its LSB. An open entry is stored when the next 99 or 98 arrives, or
 * at once for one specific parameter and value.
 */
package vsq;

import java.util.ArrayList;
import java.util.List;

public class NRPNParser {
    private List<NRPNData> datas;
    private int                         nrpn_msb;
    private int                         nrpn_lsb;
    private NRPNData                data;
    {
        datas = new ArrayList<>();
    }

    public void addData(int data1, int data2){
        if (data1 == 99) {
            if (data != null) {
                datas.add(data);
                data = null;
            }
            nrpn_msb = data2;
            // A new MSB resets the LSB to -1 until a 98 follows.
            nrpn_lsb = -1;
        } else if (data1 == 98) {
            if (data != null) {
                datas.add(data);
                data = null;
            }
            nrpn_lsb = data2;
        } else if (data1 == 6) {
            // A repeated 6 while an entry is open keeps its first MSB.
            if (data == null) {
                data = new NRPNData(nrpn_msb, nrpn_lsb);
                data.setDataMsb(data2);
            }
            if (nrpn_msb == 80 &&
                    nrpn_lsb == 0x7f &&
                    data2 == 127) {
                datas.add(data);
                data = null;
            }
        } else if (data1 == 38) {
            if (data == null) {
                System.out.println("[invalid]:format" + data2);
                return;
            }
            data.setDataLsb(data2);
        }
    }

    /**
     * Returns the internal list itself, without any entry still open.
     */
    public List<NRPNData> getNRPNDatas() {
        return datas;
    }

}
