package sample;

/** The debuggee of the example: a loop with local variables that reports each step. */
public class Sample {
  public static void main(String[] args) {
    int total = 0;
    for (int i = 1; i <= 5; i++) {
      total += i;
      Steps.report(i, total);
    }
  }

  static class Steps {
    static void report(int i, int total) {
      String label = "step " + i;
      System.out.println(label + ": total=" + total);
    }
  }
}
