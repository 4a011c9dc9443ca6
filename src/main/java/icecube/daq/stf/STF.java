/*
 * Starts the STF application, choosing between a GUI and a command-line run from the number of
 * arguments. Four, five or seven arguments are parsed into a directory, a flag, an iteration count
 * and a temperature, plus one or three address strings, and passed to STFAppCommandLine. Any other
 * count, or a parse failure, prints the usage text.
 */
package icecube.daq.stf;

import icecube.daq.stf.stfapp.STFAppCommandLine;
import icecube.daq.stf.stfapp.STFAppGUI;

import org.apache.log4j.BasicConfigurator;

public class STF {

  public static void main(String args[]) {

      // Sets up log4j with its default console output before any logger below is used.
      BasicConfigurator.configure();

      try {
          // Five arguments give the four-argument form plus one address string, which the usage
          // text names as the DOM Hub address.
          if (args.length == 5) {
              // Boolean.parseBoolean(s) is true only for "true" in any case, so other text quietly
              // gives false rather than an error.
              new STFAppCommandLine(args[0],Boolean.parseBoolean(args[1]),
                                    Integer.parseInt(args[2]),
                                    Float.parseFloat(args[3]),args[4]).run();
          } else if (args.length == 4) {
              new STFAppCommandLine(args[0],Boolean.parseBoolean(args[1]),
                                    Integer.parseInt(args[2]),
                                    Float.parseFloat(args[3])).run();
          } else if (args.length == 7) {
              // Seven arguments add three strings after the temperature; the usage text calls them
              // terminal server address, base port and number of ports, and they are passed
              // unparsed.
              new STFAppCommandLine(args[0],Boolean.parseBoolean(args[1]),
                                    Integer.parseInt(args[2]),
                                    Float.parseFloat(args[3]),args[4],args[5],
                                    args[6]).run();
          } else if (args.length == 0) {
              new STFAppGUI().run();
          } else {
              usage();
          }
      } catch (Exception e) {
          // A bad number, such as "ten" for the iteration count, makes Integer.parseInt throw
          // NumberFormatException, which lands here and prints the usage text.
          e.printStackTrace();
          usage();
      }
  }

  public static void usage() {
      System.out.println("Usage:");
      System.out.println("No args: starts GUI");
      System.out.println("java STF inDir , domtest{true/false} , #iterations , temperature , dhAddr: Loads tests at inDir,  Connects to DOM Hub at dhAddr, runs #iterations , temp = temperature");
      System.out.println("java STF inDir , domtest{true/false} , #iterations , temperature, Loads tests at inDir, runs #iterations , temp = temperature");
      System.out.println("java STF inDir , domtest{true/false , #iterations, temperature,  TSAddr , bport , numPorts: Loads tests at inDir, connects to Terminal Server at TSAddr, with base port bport and numPorts number of Ports, runs #iterations , temp = temperature");
  }
}
