package jp.quadevex.akjrcp.subtitle;

/**
 * The name some callers use for SubtitleUtils; all members live there.
 */
public class SubUtils extends SubtitleUtils {
}
