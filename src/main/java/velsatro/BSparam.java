/*
 * Holds three integer settings (close, distant, criterion) and three weights (lambda1 to lambda3).
 * All are zero until set, with plain getters and setters that store any value unchecked.
 */
package velsatro;

public class BSparam {
    
    private int close;
    private int distant;
    private int criterion;
    private double lambda1;
    private double lambda2;
    private double lambda3;
    
    public int getClose() {
	return close;
    }
    
    public int getDistant() {
	return distant;
    }
    
    public int getCriterion() {
	return criterion;
    }

    public double getLambda1() {
	return lambda1;
    }

    public double getLambda2() {
	return lambda2;
    }
    
    public double getLambda3() {
	return lambda3;
    }
    
    public void setClose(int val) {
	close = val;
    }
    
    public void setDistant(int val) {
	distant = val;
    }
    
    public void setCriterion(int val) {
	criterion = val;
    }
    
    public void setLambda1(double val) {
	lambda1 = val;
    }

    public void setLambda2(double val) {
	lambda2 = val;
    }

    public void setLambda3(double val) {
	lambda3 = val;
    }
    
    /**
     * Lists each field on its own line as name = value, with no newline after the last one,
     * lambda3.
     */
    public String toString() {
	String res = "";
	res += "close = "+close+"\n" ;  
	res += "distant = "+distant+"\n" ;
	res += "criterion = "+criterion+"\n" ; 
	res += "lambda1 = "+lambda1+"\n" ; 
	res += "lambda2 = "+lambda2+"\n" ; 
	res += "lambda3 = "+lambda3 ; 
	return res;
    }
}
