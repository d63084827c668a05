/*
 * Computes greatest common divisors and square roots in paired variants; main prints gcd and
 * gcd_buggy side by side for two pairs, then checks every pair i, j from 1 to 7 and prints those
 * where the two results differ, while each gcd call also prints its own loop count.
 */
package de.milanix.cs.st.ibugs.util;

public class DeleteMe {

	public static void main(String[] args){
		
		
		DeleteMe.gcd_buggy(7, 3);
				
		double tolerance = 1e-15;
		int i = 7;
		int j = 5;
		System.out.println("i: " + i + " j: " + j + " gcd: " + gcd(j, i) + " gcd_buggy: " + gcd_buggy(j, i));
		i = 4;
		j = 7;
		System.out.println("i: " + i + " j: " + j + " gcd: " + gcd(j, i) + " gcd_buggy: " + gcd_buggy(j, i));
		
		for(i = 1; i < 8;i++){
			for(j = 1; j < 8;j++){
				int gcd_correct = gcd(j, i);
				int gcd_buggy = gcd_buggy(j,i);
				if(gcd_correct != gcd_buggy){
					try{
						System.out.println("i: " + i + " j: " + j + " gcd: " + gcd_correct + " gcd_buggy: " + gcd_buggy);
					}catch(RuntimeException oops){
						System.out.println("i: " + i + " j: " + j + " " + oops.getMessage());
					}
				}
			}	
		}
	    
	}
	
	public static double sqrt(double c) {
        if (c < 0.0) return Double.NaN;
        double EPS = 1E-15;
        double t = c;
        // Newton step for the square root stops once t and c/t agree to within a relative EPS; for
        // example, c=4 gives t=4, then 2.5, then 2.05, and so on toward 2.
        while (Math.abs(t - c / t) > EPS*t) {
            t = (c / t + t) / 2.0;
        }
        return t;
    }
	
	public static double sqrt_buggy_kanndbassn(double c) {
        if (c < 0.0) return Double.NaN;
        double EPS = 1E-15;
        double t = c;
        /********************Bug injected***************************/
        do {
            t = (c / t + t) / 2.0;
        }
        while (Math.abs(t - c / t) > EPS*t);
        /*******************************************************/
        return t;
    }

	
    public static int gcd_buggy(int a, int b) {
      int loopCount = 0;
      while (true) {
        int r = a-b;
        // invariant
        // Lemma: gcd(i,j)=gcd(i-j,j)
        if (r > 0) {
          a = b;
          b = r;
        }
        loopCount++;
        if ( r > 0 ) {
        	continue;
        }
        break;
      }
      System.out.println("gcd_buggy: loopcount "+ loopCount);
      return b;
    }
	
	public static int gcd(int a, int b) {
		  // just correct gcd implementation
		  int loopCount = 0;
		  int r;
		  do {
		    // Euclid by remainder: gcd(5,7) goes 5,7 → 7,5 → 5,2 → 2,1, gets remainder 0 and
		    // returns 1 after four loops. A zero b throws ArithmeticException.
		    r = a%b;
		    // invariant
		    // Lemma: gcd(i,j)=gcd(i-j,j)
		    if (r > 0) {
		      a = b;
		      b = r;
		    }
		    loopCount++;
		  }while(r > 0);
		  
		  System.out.println("LoopCount: " + loopCount);
		  
		  return b;
		}
	
	
	
	public static int gcd_positive(int a, int b) {
		  int r = a%b;
		  // Java's % keeps the sign of a, so with a negative operand this loop can stop on a
		  // negative remainder, where gcd_orig's r != 0 test keeps going.
		  while(r > 0){
		      a = b;
		      b = r;
		      r = a%b;
		  }
		  return b;
		}
	
	  public static int gcd_orig(int a, int b) {
		    int r = a%b;
		    while ( r != 0) {
		      a = b;
		      b = r;
		      r = a%b;
		    }
		    return b;
		  }
}
