/*
 * Turns NRPN parameter numbers and data entry bytes into readable log lines. toLogMessage picks a
 * section by the parameter msb: 0x50 goes to the detailed decoder to0x50, while 0x53, 0x60 and
 * 0x63 are decoded inline. Any other msb falls to toDefault, which prints the raw values in
 * decimal and hex. Within each section the parameter lsb picks the field, and toRealValue joins
 * two 7-bit data bytes for the delay and duration entries.
 */
package vsq;

public class NRPNUtils {

    /**
     * Unpacks a stored entry into the four-int overload. Data values still at -1 pass through
     * unchanged, so each branch decides whether a missing lsb is printed or skipped.
     */
    public static String toLogMessage(NRPNData data) {
        return toLogMessage(data.getNrpnMsb(), data.getNrpnLsb(),
            data.getDataMsb(), data.getDataLsb());
    }

    /**
     * Decodes parameters whose msb is 0x50. An unknown lsb replaces the whole text with the raw
     * dump, while invalid data in the chunk and flag fields keeps the prefix and appends the raw
     * dump after an invalid marker.
     */
    private static String to0x50(
        int nrpn_msb,
        int nrpn_lsb,
        int data_msb,
        int data_lsb) {
        String log = "Note Message:";
        if (nrpn_lsb == 0) {
            log += "version number=" + data_msb + ",device number=" + data_lsb;
        } else if (nrpn_lsb == 1) {
            // delay as a 14-bit value
            log += "delay in milisec=" + data_msb + "," + data_lsb
                + "," + toRealValue(data_msb, data_lsb);
        } else if (nrpn_lsb == 2) {
            // MIDI note number
            log += "note number=" + data_msb;
        } else if (nrpn_lsb == 3) {
            // velocity
            log += "velocity=" + data_msb;
        } else if (nrpn_lsb == 4) {
            // duration as a 14-bit value
            log += "Note duration in millisec=" + data_msb + "," + data_lsb
                + "," + toRealValue(data_msb, data_lsb);
        } else if (nrpn_lsb == 5) {
            // 0x0	Inside Note Chunk
            // 0x1	Top of Note Chunk
            // 0x2	End of Note Chunk
            // 0x3	Top and End of Note Chunk
            if (data_msb == 0x0) {
                log += "Inside Note Chunk:0";
            } else if (data_msb == 0x1) {
                log += "Top of Note Chunk:1";
            } else if (data_msb == 0x2) {
                log += "End of Note Chunk:2";
            } else if (data_msb == 0x3) {
                log += "Top and End of Note Chunk:3";
            } else {
                log += "[invalid:data_msb]"
                    + toDefault(nrpn_msb, nrpn_lsb, data_msb, data_lsb);
            }
        } else if (nrpn_lsb == 18) {
          // Each lsb from 19 through 78 carries one phonetic symbol byte, printed as the character
          // with that code. For example, data msb 97 prints 'a'.
          log += "number of phonetics symbols in bytes:" + data_msb;
        } else if (nrpn_lsb >= 19 && nrpn_lsb < 79) {
          // phonetic symbol with optional consonant adjustment
          log += "phoneticSymbol:'" + (char) data_msb + "'";
          // The consonant adjustment is printed only when a data lsb was stored, that is, when it
          // is not -1.
          if (data_lsb != -1) {
            log += " consonalnt adjustment:" + data_lsb;
          }
        } else if (nrpn_lsb == 79) {
            // Here 127 marks the end and 0 continuation, and any other value is reported as
            // reserved; lsb 127 further down uses the same rule.
            if (data_msb == 127) {
                log += "end of phonetic symbols:" + data_msb;
            } else if (data_msb == 0) {
                log += "continue:" + data_msb;
            } else {
                log += "reserved:" + data_msb;
            }
        } else if (nrpn_lsb == 80) {
            // v1mean
            log += "v1mean in Cent/5:" + data_msb;
        } else if (nrpn_lsb == 81) {
            // d1mean
            log += "d1mean in millisec/5:" + data_msb;
        } else if (nrpn_lsb == 82) {
            // d1meanFirstNote
            log += "d1meanFirstNote in millisec/5:" + data_msb;
        } else if (nrpn_lsb == 83) {
            // d2mean
            log += "d2mean in millisec/5:" + data_msb;
        } else if (nrpn_lsb == 84) {
            // d4mean
            log += "d4mean in millisec/5:" + data_msb;
        } else if (nrpn_lsb == 85) {
            // pMeanOnsetFirstNote
            log += "pMeanOnsetFirstNote in Cent/5:" + data_msb;
        } else if (nrpn_lsb == 86) {
            // vMeanNoteTransition
            log += "vMeanNoteTransition in Cent/5:" + data_msb;
        } else if (nrpn_lsb == 87) {
            // pMeanEndingNote
            log += "pMeanEndingNote in Cent/5:" + data_msb;
        } else if (nrpn_lsb == 88) {
            // bit0: Add Scoop, bit1: Add Portamento Down
            if (data_msb == 0x0) {
                log += "AddscopeToIntervals=false AddPortamentoDownIntervales=false:" + data_msb;
            } else if (data_msb == 0x01) {
                log += "AddscopeToIntervals=true AddPortamentoDownIntervales=false:" + data_msb;
            } else if (data_msb == 0x02) {
                log += "AddscopeToIntervals=false AddPortamentoDownIntervales=true:" + data_msb;
            } else if (data_msb == 0x03) {
                log += "AddscopeToIntervals=true AddPortamentoDownIntervales=true:" + data_msb;
            } else {
                // Values above 3 set bits beyond the two defined flags, so they are reported as
                // invalid, with the raw values appended.
                log += "[invalid:data_msb]"
                    + toDefault(nrpn_msb, nrpn_lsb, data_msb, data_lsb);
            }
        } else if (nrpn_lsb == 89) {
            // Change after peak : 0-127
            log += "change after peak:" + (((float) data_msb) / 64.0 * 0.5)
                + ":" + data_msb;
        } else if (nrpn_lsb == 90) {
            // Accent : 0-100 _Accent=data/50-1
            float v = (((float) data_msb) - 50.0f) / 50.0f;
            // Maps 0..100 onto -1..1. For example, data 75 gives (75 - 50) / 50 = 0.5, printed as
            // "Accent=0.5 :75".
            log += "Accent=" + v + " :" + data_msb;
        } else if (nrpn_lsb == 127) {
            if (data_msb == 127) {
              log += "end of note message:" + data_msb;
            } else if (data_msb == 0) {
              log += "continue:" + data_msb;
            } else {
              log += "reserved:" + data_msb;
            }
        } else {
            // Assignment rather than append, so the prefix is dropped and only the raw dump
            // remains.
            log = toDefault(nrpn_msb, nrpn_lsb, data_msb, data_lsb);
        }
        return log;
    }

    /**
     * Entry point taking the four values directly. The nrpn msb chooses the section and the nrpn
     * lsb the field within it.
     */
    public static String toLogMessage(
        int nrpn_msb,
        int nrpn_lsb,
        int data_msb,
        int data_lsb) {
        String log = "";
        if (nrpn_msb == 0x50) {
            log = to0x50(nrpn_msb, nrpn_lsb, data_msb, data_lsb);
            
        } else if (nrpn_msb == 0x53) {
          log = "Program Change:";
          if(nrpn_lsb == 0) {
            log += "version number=" + data_msb + ",device number=" + data_lsb;
          }else if(nrpn_lsb == 1) {
            log += "delay in milisec=" + data_msb + "," + data_lsb + "," + toRealValue(data_msb,data_lsb);
          }else if(nrpn_lsb == 2) {
            log += "voice type=" + data_msb;
          }else {
            // An unknown lsb in this section and in the 0x60 and 0x63 sections discards the prefix
            // and prints only the lsb, unlike the 0x50 path, which dumps all four values.
            log = "[invalid:]" + nrpn_lsb;
          }
          
        } else if (nrpn_msb == 0x60) {
            log = "Note Message:";
            if (nrpn_lsb == 0) {
                log += "version number=" + data_msb + ",device number=" + data_lsb;
            } else if (nrpn_lsb == 1) {
                log += "delay in milisec=" + data_msb + "," + data_lsb
                    + "," + toRealValue(data_msb, data_lsb);
            } else if (nrpn_lsb == 2) {
                // MIDI bank select
                log += "bank select msb=" + data_msb;
                  // The bank select lsb is optional and appears only when it is set.
                  if(data_lsb != -1){
                      log += ", bank select lsb=" + data_lsb;
                  }
            } else {
              log = "[invalid:]" + nrpn_lsb;
            }
        } else if (nrpn_msb == 0x63) {
          log = "Expression:";
          if(nrpn_lsb == 0) {
            log += "version number=" + data_msb + ",device number=" + data_lsb;
          } else if (nrpn_lsb == 1) {
            log += "delay in milisec=" + data_msb + "," + data_lsb + "," + toRealValue(data_msb, data_lsb);
          }else if(nrpn_lsb == 2) {
            log += "Expression value=" + data_msb;
            // Any second data byte present is shown as the invalid part, and it is left out when
            // it is -1.
            if(data_lsb != -1) {
              log += ", invalid=" + data_lsb;
            }
          }else {
            log = "[invalid:]" + nrpn_lsb;
          }
        } else {
            // Any msb outside 0x50, 0x53, 0x60 and 0x63 is printed raw.
            log = toDefault(nrpn_msb, nrpn_lsb, data_msb, data_lsb);
        }

        return log;
    }

    /**
     * Builds the fallback text with each value in decimal followed by hex, so msb 80 reads
     * "80(0x50)". The nrpn lsb and data lsb parts are omitted when they are -1, but both msb parts
     * are always printed.
     */
    private static String toDefault(
        int nrpn_msb,
        int nrpn_lsb,
        int data_msb,
        int data_lsb) {
        String log;

        log = "nrpn msb=" + nrpn_msb + "(0x" + Integer.toHexString(nrpn_msb) + ")";
        if(nrpn_lsb != -1) {
            log += ",nrpn lsb=" + nrpn_lsb + "(0x"
                + Integer.toHexString(nrpn_lsb) + ")";
        }
        log += ",data msb=" + data_msb + "(0x"
            + Integer.toHexString(data_msb) + ")";
        if(data_lsb != -1) {
            log += ",data lsb=" + data_lsb + "(0x"
                + Integer.toHexString(data_lsb) + ")";
        }
        return log;
    }

    /**
     * The msb shifted left by 7 is ORed with the lsb. For example, msb 1 and lsb 16 give (1 << 7)
     * | 16 = 128 + 16 = 144. The sum is exact only when the lsb stays within 0..127, so its bits
     * do not overlap the shifted msb.
     */
    private static int toRealValue(int data_msb, int data_lsb) {
        // combine two 7-bit values into one 14-bit value
        int v = data_msb << 7;
        v |= data_lsb;
        return v;
    }
}
