/*
 * Holds the settings for one restoration run of an external program and turns them into a command
 * line and a tagged output file name. Six tunable values (alpha, sigma, p, a, iter, dt) start at
 * the defaults below. They change through setters or by name through incrementValue, and
 * getParamLabel, toFileName and toCommand all read them. The executable path comes from the
 * constructor, while mode and process are only stored and handed back.
 */
package jp.quadevex.akjrcp.greycstoration;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import jp.quadevex.akjrcp.util.PathnameUtils;

public class RestorationSetting {
	private String exePath;
	private int mode;
	// -alpha
	private double alpha = 0.6;
	// -sigma
	private double sigma = 1.1;
	// -p
	private double p = 0.9;
	// -a
	private double a = 0.15;
	// -dt
	private int dt = 40;
	// -iter
	private int iter = 1;

	private Process process;

	public RestorationSetting(String path) {
		this.exePath = path;
	}
	
	public double getAlpha() {
		return alpha;
	}



	public void setAlpha(double alpha) {
		this.alpha = alpha;
	}



	public String getExePath() {
		return exePath;
	}



	public void setExePath(String exePath) {
		this.exePath = exePath;
	}



	public int getMode() {
		return mode;
	}



	public void setMode(int mode) {
		this.mode = mode;
	}



	public Process getProcess() {
		return process;
	}



	public void setProcess(Process process) {
		this.process = process;
	}



	/**
	 * Inserts every parameter between the head and the extension of the name. A name that splits
	 * into photo and png, with the defaults, gives
	 * photo_alpha(0.6)_sigma(1.1)_p(0.9)_a(0.15)_iter(1)_dt(40).png.
	 */
	public String toFileName(String name) {
		String head = PathnameUtils.removeExtension(name);
		String exe = PathnameUtils.getExtension(name);
		String value = "_";

		value += "alpha(" + this.alpha + ")_";
		value += "sigma(" + this.sigma + ")_";
		value += "p(" + this.p + ")_";
		value += "a(" + this.a + ")_";
		value += "iter(" + this.iter + ")_";
		value += "dt(" + this.dt + ")";

		return head + value + "." + exe;
	}

	/**
	 * Returns the argument vector with the executable first and -restore with the input's absolute
	 * path next. Each parameter follows as a flag with its double or int text, then -o with the
	 * output path, then -visu false.
	 */
	public String[] toCommand(final File input, final File output) {
		List<String> list = new ArrayList<String>();

		list.add(exePath);

		list.add("-restore");
		list.add(input.getAbsolutePath());
		list.add("-alpha");
		list.add(alpha + "");
		list.add("-sigma");
		list.add(sigma + "");
		list.add("-p");
		list.add(p + "");
		list.add("-a");
		list.add(this.a + "");
		list.add("-iter");
		list.add(this.iter + "");
		list.add("-dt");
		list.add(this.dt + "");
		list.add("-o");
		list.add(output.getAbsolutePath());
		list.add("-visu");
		list.add("false");

		return (String[]) list.toArray(new String[0]);
	}

	public int getIter() {
		return iter;
	}

	public void setIter(int iter) {
		this.iter = iter;
	}

	public double getA() {
		return a;
	}

	public void setA(double a) {
		this.a = a;
	}

	public int getDt() {
		return dt;
	}

	public void setDt(int dt) {
		this.dt = dt;
	}

	public double getP() {
		return p;
	}

	public void setP(double p) {
		this.p = p;
	}

	public double getSigma() {
		return sigma;
	}

	public void setSigma(double sigma) {
		this.sigma = sigma;
	}

	/**
	 * Adds increment to the named parameter, then rounds half-up to one decimal place (two for a),
	 * so a sum such as 1.2000000000000002 becomes 1.2. a is also capped at 1.0, so 0.95 plus 0.1
	 * gives 1.0. For iter and dt the compound assignment narrows back to int, so 40 plus 1.5 gives
	 * 41. An unknown name changes nothing.
	 */
	public void incrementValue(String paramName, double increment) {
		if (paramName.equals("alpha")) {
			this.alpha += increment;
			BigDecimal bd = new BigDecimal(this.alpha);
			this.alpha = bd.setScale(1, BigDecimal.ROUND_HALF_UP)
					.doubleValue();
		} else if (paramName.equals("sigma")) {
			this.sigma += increment;
			BigDecimal bd = new BigDecimal(this.sigma);
			this.sigma = bd.setScale(1, BigDecimal.ROUND_HALF_UP)
					.doubleValue();
		} else if (paramName.equals("p")) {
			this.p += increment;
			BigDecimal bd = new BigDecimal(this.p);
			this.p = bd.setScale(1, BigDecimal.ROUND_HALF_UP)
					.doubleValue();
		} else if (paramName.equals("a")) {
			this.a += increment;
			BigDecimal bd = new BigDecimal(this.a);
			this.a = bd.setScale(2, BigDecimal.ROUND_HALF_UP)
					.doubleValue();
			this.a = Math.min(this.a, 1.0);
		} else if (paramName.equals("iter")) {
			this.iter += increment;
		} else if (paramName.equals("dt")) {
			this.dt += increment;
		}

	}

	/**
	 * Returns the flag with its current value, such as -alpha 0.6. For an unknown name only the
	 * dash and the name come back.
	 */
	public String getParamLabel(String paramName) {
		String label = "-" + paramName;

		if (paramName.equals("alpha")) {
			label += " " + this.alpha;
		} else if (paramName.equals("sigma")) {
			label += " " + this.sigma;
		} else if (paramName.equals("p")) {
			label += " " + this.p;
		} else if (paramName.equals("a")) {
			label += " " + this.a;
		} else if (paramName.equals("iter")) {
			label += " " + this.iter;
		} else if (paramName.equals("dt")) {
			label += " " + this.dt;
		}

		return label;
	}

}
