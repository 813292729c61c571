package jp.quadevex.akjrcp.ffmpeg;

/**
 * The result of FFMpegFLVParser.parseFile.
 */
public class FLVInfomation extends FFMpegFileInfomation {
}
