/*
 * Holds one NRPN parameter number (msb and lsb) with its data entry bytes. Every field starts at
 * -1, which the log formatter treats as an absent lsb.
 */
package vsq;

public class NRPNData {
    private int nrpnMsb = -1;
    private int nrpnLsb = -1;
    private int dataMsb = -1;
    private int dataLsb = -1;

    /**
     * Sets only the parameter number. Both data values stay -1 until their setters run.
     */
    public NRPNData(int msb, int lsb) {
        nrpnMsb = msb;
        nrpnLsb = lsb;
    }

    public int getNrpnMsb() {
        return nrpnMsb;
    }

    public void setNrpnMsb(int nrpnMsb) {
        this.nrpnMsb = nrpnMsb;
    }

    public int getNrpnLsb() {
        return nrpnLsb;
    }

    public void setNrpnLsb(int nrpnLsb) {
        this.nrpnLsb = nrpnLsb;
    }

    public int getDataMsb() {
        return dataMsb;
    }

    public void setDataMsb(int dataMsb) {
        this.dataMsb = dataMsb;
    }

    public int getDataLsb() {
        return dataLsb;
    }

    public void setDataLsb(int dataLsb) {
        this.dataLsb = dataLsb;
    }
}
