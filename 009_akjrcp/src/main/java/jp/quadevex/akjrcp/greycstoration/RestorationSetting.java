/*
 * Holds one set of greycstoration restore parameters, whose defaults equal the first preset in the
 * tab. It turns them into a command-line array and an output file name that records the values.
 * incrementValue steps one named parameter for repeated runs; it and getParamLabel accept alpha,
 * sigma, p, a, iter and dt, and any other name changes nothing and gives just "-name".
 */
package jp.quadevex.akjrcp.greycstoration;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import jp.quadevex.akjrcp.util.PathnameUtils;

public class RestorationSetting {
    /**
     * Stored and returned only; no other code here reads mode or process.
     */
    private int mode;
    private double alpha = 0.6;
    private double sigma = 1.1;
    private double p = 0.9;
    private double a = 0.15;
    private int dt = 40;
    private int iter = 1;
    /**
     * Executable path, placed as the first element of every command.
     */
    private String exePath;
    private Process process;
    public RestorationSetting(String path) {
        super();
        this.exePath = path;
    }
    
    public double getAlpha() {
        return alpha;
    }
    public void setAlpha( double alpha) {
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
     * こんな感じの形式でファイル名を生成する
     * n_alpha(0.6)_sigma(1.1)_p(0.9)_a(0.15)_iter(1)_dt(40).pngとか
     * @param name
     * @return
     */
    public String toFileName(String name){
        // The base name and extension are split by PathnameUtils; the parameter text is inserted
        // between them, so different settings give different output files.
        String head = PathnameUtils.removeExtension(name);
        String exe = PathnameUtils.getExtension(name);
        String value = "_";
        value+="alpha("+alpha+")_";
        value+="sigma("+sigma+")_";
        value+="p("+p+")_";
        value+="a("+a+")_";
        value+="iter("+iter+")_";
        value+="dt("+dt+")";
        return head+value+"."+exe;
    }
    /**
     * こんな感じのオプションになる。<br>
     * greycstoration -restore input.png -alpha 0.6 -sigma 1.1 -p 0.9 -a 0.15 -iter 1 -dt 40 
     * -o output.png -visu false
     * @return
     */
    public String[] toCommand(File input,File output){
        // Each flag and value is a separate element, so a path with spaces is not split when the
        // array is used as the argument list.
        List list = new ArrayList();
        list.add(exePath);
        list.add("-restore");
        list.add(input.getAbsolutePath());
        list.add("-alpha");
        list.add("" + alpha);
        list.add("-sigma");
        list.add("" + sigma);
        list.add("-p");
        list.add("" + p);
        list.add("-a");
        list.add("" + a);
        list.add("-iter");
        list.add("" + iter);
        list.add("-dt");
        list.add("" + dt);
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
     * After adding the step, the exact binary value is rounded HALF_UP to the digit count that the
     * sliders show; for example, 0.1 + 0.2 gives 0.30000000000000004 and is stored as 0.3.
     */
    public void incrementValue(String paramName,double increment) {
        if(paramName.equals("alpha")){
            this.alpha += increment;
            BigDecimal bd = new BigDecimal(alpha);
            alpha = bd.setScale(1,BigDecimal.ROUND_HALF_UP).doubleValue();
        } else  if(paramName.equals("sigma")){
            this.sigma += increment;
            BigDecimal bd = new BigDecimal(sigma);
            sigma = bd.setScale(1,BigDecimal.ROUND_HALF_UP).doubleValue();
        } else if(paramName.equals("p")){
            this.p += increment;
            BigDecimal bd = new BigDecimal(p);
            p = bd.setScale(1,BigDecimal.ROUND_HALF_UP).doubleValue();
        } else if(paramName.equals("a")){
            this.a += increment;
            BigDecimal bd = new BigDecimal(a);
            a = bd.setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
            // For a, two decimals are kept and the value is capped at 1, matching the slider's
            // range; for example, 0.95 + 0.1 gives 1.05 and is stored as 1.0.
            a= Math.min(a,1);
        } else if(paramName.equals("iter")){
            // iter and dt are integers, so the cast drops any fraction; for example, dt 40 with a
            // step of 2.5 becomes 42.
            this.iter = (int)(iter + increment);
        } else if(paramName.equals("dt")){
            this.dt = (int)(dt + increment);
        }
    }
    /**
     * Gives text such as "-alpha 0.7" for the parameter's current value, useful as a label for
     * each repeated image.
     */
    public String getParamLabel(String paramName) {
        String label = "-"+paramName;
        if(paramName.equals("alpha")){
            label+=" "+alpha;
        } else  if(paramName.equals("sigma")){
            label+=" "+sigma;
        } else if(paramName.equals("p")){
            label+=" "+p;
        } else if(paramName.equals("a")){
            label+=" "+a;
        } else if(paramName.equals("iter")){
            label+=" "+iter;
        } else if(paramName.equals("dt")){
            label+=" "+dt;
        }
        return label;
    }
}
