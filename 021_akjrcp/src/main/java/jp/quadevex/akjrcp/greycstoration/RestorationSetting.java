/*
 * Holds one set of GREYCstoration restoration parameters together with the executable path and
 * turns them into a command-line array and a descriptive output file name. The field defaults
 * equal the tab's "Default" preset, so an untouched instance matches it. process and mode are only
 * stored and returned here.
 */
package jp.quadevex.akjrcp.greycstoration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.quadevex.akjrcp.util.PathnameUtils;

public class RestorationSetting {
	private double alpha = 0.6;
	private double sigma = 1.1;
	private double p = 0.9;
	private double a = 0.15;
	private int dt = 40;
	private int iter = 1;

	private String exePath;
	private Process process;
	private int mode;
	public RestorationSetting(String greycstorationPath) {
		this.exePath = greycstorationPath;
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
	 * Example with the defaults, if PathnameUtils splits "photo.png" into "photo" and "png":
	 * "photo_alpha(0.6)_sigma(1.1)_p(0.9)_a(0.15)_iter(1)_dt(40).png".
	 */
	public String toFileName(String outputName) {
		final String name = PathnameUtils.removeExtension(outputName);
		final String exe = PathnameUtils.getExtension(outputName);
		String filePart = "_";
		filePart += "alpha(" + alpha + ")_";
		filePart += "sigma(" + sigma + ")_";
		filePart += "p(" + p + ")_";
		filePart += "a(" + a + ")_";
		filePart += "iter(" + iter + ")_";
		filePart += "dt(" + dt + ")";
		return name + filePart + "." + exe;
	}
	/**
	 * Argument order is: executable, -restore, the input path, each option as a flag and value
	 * pair, -o with the output path, then "-visu false"; each number is written with
	 * String.valueOf.
	 */
	public String[] toCommand(File images, File outputFile) {
		List<String> list = new ArrayList<String>();
		list.add(exePath);
		list.add("-restore");
		list.add(images.getAbsolutePath());
		list.add("-alpha");
		list.add(String.valueOf(alpha));
		list.add("-sigma");
		list.add(String.valueOf(sigma));
		list.add("-p");
		list.add(String.valueOf(p));
		list.add("-a");
		list.add(String.valueOf(a));
		list.add("-iter");
		list.add(String.valueOf(iter));
		list.add("-dt");
		list.add(String.valueOf(dt));
		list.add("-o");
		list.add(outputFile.getAbsolutePath());

		list.add("-visu");
		list.add("false");
		
		return list.toArray(new String[0]);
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

}
