/*
 * Holds ffmpeg-style option names and values in one map, together with two header entries, #name
 * and #comment. It converts between a comma-separated "key=value" line and ffmpeg argument arrays.
 * csvToParameters splits the line and feeds each pair to set, which sends keys starting with "#"
 * through unescaping into the name or comment. parametersToCsv writes the escaped header first and
 * then the other entries. toArgParams leaves out header and custom keys and emits a flag-type key
 * only when its value is "1". The map is a HashMap, so the order of the output entries and
 * arguments is not fixed.
 */
package jp.quadevex.akjrcp.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Analyze the generic parameters.
 *
 */
public class GenericParameters {

    public static Log log = LogFactory.getLog(GenericParameters.class);
    /**
     * May be replaced by setParameters with a caller's map, which is then shared rather than
     * copied.
     */
    private Map<String, String> parameters = new HashMap();
    public static String PARAM_NAME = "#name";
    public static String PARAM_COMMENT = "#comment";
    /**
     * Flag options that carry no value. A value of "1" means the flag is present; any other value
     * drops it.
     */
    protected String[] singleParams = {"vn", "an", "sameq", "deinterlace", "shortest"};
    /**
     * Keys in this array are kept in the map but never turned into ffmpeg arguments.
     */
    protected String[] customParams = GenericParametersFFMpegPreference.SYSTEM_KEYS;

    public GenericParameters() {
    }

    public GenericParameters(Map<String, String> parameters) {
        this();
        setParameters(parameters);
    }

    public boolean isSingleParam(String key) {
        for (int i = 0; i < singleParams.length; i++) {
            if (key.equals(singleParams[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Of the keys starting with "#", only #name and #comment are stored; any other such key, such
     * as "#foo", is silently dropped by parseHeaderCSV.
     */
    public void set(String key, String value) {
        if (isCSVHeaderKey(key)) {
            parseHeaderCSV(key, value);
        } else {
            parameters.put(key, value);
        }

    }

    /**
     * Drops each comma-separated item that starts with "#". For example, "#name=n,vn=1,b=2"
     * becomes "vn=1,b=2".
     */
    public static String getCSVHeaderParamRemovedLine(String csv) {
        String[] values = csv.split(",");
        String ret = "";
        for (int i = 0; i < values.length; i++) {
            if (!isCSVHeaderKey(values[i])) {
                ret += values[i];
                if (i != values.length - 1) {
                    ret += ",";
                }
            }
        }
        return ret;
    }

    private boolean isCustomKey(String key) {
        for (int i = 0; i < customParams.length; i++) {
            if (key.equals(customParams[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * convert to ffmpeg arguments
     */
    public String[] toArgParams() {
        // For example, {vn=1, an=0, b=300k, #name=x} gives "-vn", "-b", "300k" in map iteration
        // order. an is dropped because it is not "1", and #name is dropped as a header key.
        List list = new ArrayList();
        Iterator iter = parameters.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();

            if (isCSVHeaderKey(key)) {
                continue;
            }
            if (isCustomKey(key)) {
                continue;
            }
            String value = (String) parameters.get(key);
            if (isSingleParam(key)) {
                if (value.equals("1")) {
                    list.add("-" + key);
                }
            } else {
                addList(list, key, value);
            }
        }
        return (String[]) list.toArray(new String[list.size()]);
    }

    private void addList(List list, String key, String value) {
        list.add("-" + key);
        list.add(value);
    }

    /**
     * Analyize generic parameters from csv.
     * parameters are comma separated
     */
    public static GenericParameters csvToParameters(String csv) {
        // Line breaks are removed first, so input spread over several lines is read as one line.
        csv = StringUtils.replace(csv, "\n", "");
        csv = StringUtils.replace(csv, "\r", "");
        GenericParameters parameters = new GenericParameters();
        String[] name_value = csv.split(",");
        for (int i = 0; i < name_value.length; i++) {
            if (name_value[i].length() > 0) {
                // The limit of 2 keeps any further "=" in the value, so "vf=a=b" gives key "vf"
                // and value "a=b".
                String[] n_v = name_value[i].split("=", 2);
                if (n_v.length > 1) {
                    parameters.set(n_v[0], n_v[1]);
                } else {

                    // set the no joined value.
                    if (isCSVHeaderKey(n_v[0])) {
                        parameters.set(n_v[0], "");
                    } else {
                        // A bare key such as "vn" is stored as "1", which toArgParams reads as a
                        // present flag.
                        parameters.set(n_v[0], "1");
                    }
                }
            }
        }
        return parameters;
    }

    /**
     * The header always comes first, so there is always a trailing separator to cut off. Values
     * other than the header are not escaped, so a comma inside them would split the entry when the
     * line is read back.
     */
    public static String parametersToCsv(GenericParameters parameters) {
        final String SEPARATOR = ",";
        StringBuffer buffer = new StringBuffer();
        buffer.append(parameters.toHeaderCSV());
        buffer.append(SEPARATOR);
        Map<String, String> map = parameters.getParameters();
        Iterator iter = map.keySet().iterator();

        for (; iter.hasNext();) {
            String key = (String) iter.next();
            if (key.equals(PARAM_NAME) || key.equals(PARAM_COMMENT)) {
                continue;
            }
            String value = (String) map.get(key);
            buffer.append(key + "=" + value);
            buffer.append(SEPARATOR);
        }
        String v = buffer.toString();
        return v.substring(0, v.length() - 1);
    }

    public static String mapToCsv(Map<String, String> map) {
        final String SEPARATOR = ",";
        StringBuffer buffer = new StringBuffer();

        Iterator iter = map.keySet().iterator();

        for (; iter.hasNext();) {
            String key = (String) iter.next();
            if (key.equals(PARAM_NAME) || key.equals(PARAM_COMMENT)) {
                continue;
            }
            String value = (String) map.get(key);
            buffer.append(key + "=" + value);
            buffer.append(SEPARATOR);
        }
        String v = buffer.toString();
        // Math.max keeps an empty map from producing a negative index; an empty map gives "".
        return v.substring(0, Math.max(0, v.length() - 1));
    }

    private String toHeaderCSV() {
        final String SEPARATOR = ",";

        String v = "";
        // #name and #comment are always written, as empty values when unset, because getName and
        // getComment turn null into "".
        v += PARAM_NAME + "=" + storeCharacters(getName()) + SEPARATOR;
        v += PARAM_COMMENT + "=" + storeCharacters(getComment());
        return v;
    }

    private void parseHeaderCSV(String key, String value) {
        if (isCSVHeaderKey(key)) {

            String v = restoreCharacters(value);

            if (key.equals(PARAM_NAME)) {
                setName(v);
            } else if (key.equals(PARAM_COMMENT)) {
                setComment(v);
            }
        }
    }

    /**
     * Undoes storeCharacters. Carriage returns are removed on store, so "a\r\nb" is stored as
     * "a\\nb" and comes back as "a\nb".
     */
    private String restoreCharacters(String value) {
        String v = value;
        v = StringUtils.replace(v, "\\n", "\n");
        v = StringUtils.replace(v, "%2C", ",");
        return v;
    }

    private String storeCharacters(String value) {
        String v =value;
        v = StringUtils.replace(v, "\n", "\\n");
        v = StringUtils.replace(v, "\r", "");
        v = StringUtils.replace(v, ",", "%2C");
        return v;
    }

    /**
     * Any key beginning with "#" counts as a header key, not just the two known ones.
     */
    private static boolean isCSVHeaderKey(String key) {
        return (key.startsWith("#"));
    }

    /**
     * Returns "" when no comment is set, never null.
     */
    public String getComment() {
        String value = (String) parameters.get(PARAM_COMMENT);
        if (value == null) {
            value = "";
        }
        return value;
    }

    public void setComment(String comment) {
        parameters.put(PARAM_COMMENT, comment);
    }

    public String getName() {
        String value = (String) parameters.get(PARAM_NAME);
        if (value == null) {
            value = "";
        }
        return value;
    }

    public void setName(String name) {
        parameters.put(PARAM_NAME, name);
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }
}
