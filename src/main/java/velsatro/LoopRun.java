/*
 * Calls the panel's evolve with true then false, over and over on its own thread, until
 * setInLoop(false).
 */
package velsatro;


 class LoopRun implements Runnable {
   private SegPanel myPanel;
   private volatile boolean inLoop=true;

   public LoopRun(SegPanel sgp) {
     myPanel = sgp;
   }

   public void run() {
     while (inLoop) {
       myPanel.evolve(true);
       myPanel.evolve(false);
     }
   }

  public void setInLoop(boolean flag) {
     inLoop = flag;
  }

}
