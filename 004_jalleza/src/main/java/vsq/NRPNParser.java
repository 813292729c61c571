package vsq;

import java.util.ArrayList;
import java.util.List;

public class NRPNParser {

    private List<NRPNData> datas = new ArrayList<>();

    private int nrpn_msb;
    private int nrpn_lsb;
    private NRPNData data;

    /**
     * data1 is the controller number and data2 its value. 0x63 and 0x62 select the parameter, and
     * 0x06 and 0x26 carry its data.
     */
    public void addData(int data1, int data2) {
        if (data1 == 0x63) {
            // NRPN parameter number msb
            if (data != null) {
                // A new parameter number ends the pending entry, so the entry is stored before the
                // number changes.
                datas.add(data);
                data = null;
            }
            nrpn_msb = data2;
            // This clears the LSB so that an MSB with no following LSB is recorded as -1.
            nrpn_lsb = -1;
        } else if (data1 == 0x62) {
            // NRPN parameter number lsb
            if (data != null) {
                datas.add(data);
                data = null;
            }
            nrpn_lsb = data2;
        } else if (data1 == 0x06) {
            // data entry msb; only the first one after a parameter number is kept
            if (data == null) {
                // The parameter number is captured now, so later 0x63 or 0x62 messages do not
                // alter this entry.
                data = new NRPNData(nrpn_msb, nrpn_lsb);
                data.setDataMsb(data2);
            }

            if (nrpn_msb == 0x50 && nrpn_lsb == 0x7f && data2 == 0x7f) {
                // end of note message: flush the pending entry
                datas.add(data);
                data = null;
            }
        } else if (data1 == 0x26) {
            // data entry lsb
            if (data != null) {
                data.setDataLsb(data2);
            }
        }
    }

    /**
     * This is the live list. An entry still pending is not included until something flushes it.
     */
    public List<NRPNData> getNRPNDatas() {
        return datas;
    }

}
