/*
 * Formats a byte array as lowercase hexadecimal text, sixteen two-digit values per line, each
 * followed by a space. An empty array yields an empty string.
 */
package vsq;

public class HexDump {

    public static String dump(byte[] bytes) {
        StringBuffer result = new StringBuffer();

        int index = 0;
        while (index < bytes.length) {
            // 一行の生成
            for (int i = 0; i < 16; i++) {
                // Masking with 0xff turns a negative byte such as -1 into 255, which prints as ff.
                String hex = Integer.toHexString(bytes[index] & 0xff);
                if (hex.length() < 2) {
                    hex = "0" + hex;
                }

                result.append(hex + " ");

                index++;

                if (index == (bytes.length)) {
                    result.append("\n");
                    break;
                }
            }

            // 1行終端
            result.append("\n");
        }

        return result.toString();
    }
}
