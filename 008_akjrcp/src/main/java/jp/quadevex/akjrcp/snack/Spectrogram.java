package jp.quadevex.akjrcp.snack;

/**
 *  スペクトログラムの生データ。
 *
 */
public class Spectrogram {
	private int height;
	
	private int samplerate;
	
	private int persample;
	
	
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public int getPerSample() {
		return persample;
	}
	public void setPerSample(int permillisecond) {
		this.persample= permillisecond;
	}
	public int[] getRawInt() {
		return rawInt;
	}
	public void setRawInt(int[] rawInt) {
		this.rawInt = rawInt;
	}
	public int getSamplerate() {
		return samplerate;
	}
	public void setSamplerate(int samplerate) {
		this.samplerate= samplerate;
	}
	
	/**
	 * ミリセカンド単位のスペクトログラムの長さ
	 * @return
	 */
public double toMillisecond(){
	// Example: width 100, persample 441, samplerate 44100 gives 1000. The product is computed as a
	// double, so the result keeps its fraction, and a samplerate of 0 gives Infinity or NaN
	// instead of throwing.
	return 1000.0*getWidth()*persample/samplerate;
}
/**
 * スペクトログラムの最大周波数<BR>
 * 0= Ｎａｎ
 * @return
 */
public int getMaxHertz(){
	// A samplerate of 0 returns 0 instead of dividing.
	return(samplerate!=0)?samplerate/2:0;
}
/**
 * スペクトログラムの横幅
 * はこの幅はグラフの解像度の方によって決まるので、何千から数万という単位になることもある。
 * @return
 */
public int getWidth(){
	// Integer division drops a trailing partial column. A height of 0 with non-empty data throws
	// ArithmeticException.
	return (this.rawInt.length>0)?rawInt.length/height	:0;
}
/**
 * スペクトログラムのデータの値を取り出す
 * @param x 位置 x=0だと左。最大だと右。幅は ｇｅｔＷｉｄｔｈ　の値に依存する
 * @param y 位置 y=0だと下。最大だと上。 幅はheightの指定に依存
 * @return
 */
public int getValueAt(int x,int y){
	// The data is stored column by column: each x holds height values in a row. There is no bounds
	// check.
	return rawInt[x*height+y];
}
/**
 * この値は8ビットのグレースケールを想定している
 */
	private int[] rawInt = new int[0];
}
