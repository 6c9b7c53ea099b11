package parser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class Parser {
	
	// Variables
	private JSONParser parser;
	private Output output;
	private static int numColumns;
	private static String observationFile;
	private static String directory;
	private static String[] varValues;
	
	/**
	 * Constructor
	 * @param filename, output file name
	 */
	public Parser(String filename) {
		parser = new JSONParser();
		output = new Output(filename);
	}
	
	/**
	 * Main runner function
	 */
	public static void main(String[] args) {
		Parser p = null;
		numColumns = 0;
		
		// Reading from specified EGTA file
		if (args.length == 1) {
			observationFile = args[0];
			// Drops the last five characters, assuming a ".json" suffix, so "run.json" becomes
			// "run.csv".
			String outputFilename = observationFile.substring(0, observationFile.length() - 5) + ".csv";
			p = new Parser(outputFilename);
			p.readEGTAFile();
		}
		
		// Reading from all files in specified directory
		else if (args.length == 2) {
			String outputFilename = args[0];
			directory = args[1];
			p = new Parser(outputFilename);
			String[] ext = { "json" };
			Iterator<File> it = FileUtils.iterateFiles(new File(directory), ext, false);
			while (it.hasNext()) {
				File f = it.next();

				// Skip the simulation spec file
				if (!f.getName().equals("simulation_spec.json")) {
					p.readObservationFile(f);
				}
			}
		}
		
		// Reading from all files in specified directory and printing up to specified number of columns
		else if (args.length == 3) {
			String outputFilename = args[0];
			directory = args[1];
			// Caps how many leading name/value pairs from the directory name become columns; zero
			// (the two-argument form) adds none.
			numColumns = Integer.parseInt(args[2]);
			p = new Parser(outputFilename);
			String[] ext = { "json" };
			Iterator<File> it = FileUtils.iterateFiles(new File(directory), ext, false);
			while (it.hasNext()) {
				File f = it.next();

				// Skip the simulation spec file
				if (!f.getName().equals("simulation_spec.json")) {
					p.readObservationFile(f);
				}
			}
		}
		
		// Invalid number of arguments
		else { System.exit(1); }
		
		// Without this the writer is never flushed and buffered rows can be lost.
		p.endDocument();
	}

	/**
	 * Reads data from an EGTA file
	 */
	public void readEGTAFile() {
		File f = new File(observationFile);
		JSONObject jso = loadFile(f);
		// Only the first profile is read; other profiles are ignored.
		JSONObject profile = (JSONObject) ((JSONArray) jso.get("profiles")).get(0);
		JSONArray obs = (JSONArray) profile.get("observations");
		
		// Add first line if necessary
		if (!output.getHeadersDone()) { output.addFirstLine(obs, null, true); }
		
		// Read each observation into CSV file
		for (int i = 0; i < obs.size(); i++) {
			JSONObject info = (JSONObject) obs.get(i);
			JSONObject sg = (JSONObject) (((JSONArray) info.get("symmetry_groups")).get(0));
			readPlayerInfo(sg);
			readFeatureInfo(info);
			output.endLine();
		}
	}
	
	/**
	 * Reads data from an observation file
	 * @param f, observation file
	 */
	public void readObservationFile(File f) {
		JSONObject jso = loadFile(f);
		// The directory name is split on underscores; element 0 is the market type, then names sit
		// at odd indices and values at even ones, e.g. "cda_a_1_b_2" gives names a,b and values
		// 1,2.
		varValues = new File(directory).getName().split("[_]+");
		// An odd total length (type plus whole pairs) is required; any other count exits.
		if ((varValues.length - 1) % 2 != 0) {
			System.err.println("ERROR: Directory name does not follow the format [market type]_[variable 1]_[value 1]_...");
			System.exit(1);
		}
		
		// Add first line if necessary
		if (!output.getHeadersDone()) {
			if (numColumns == 0) { output.addFirstLine(null, jso, false); }
			else {
				// Names of variables
				for (int j = 1; j < Math.min(varValues.length, (numColumns * 2)); j += 2) { output.addValue(varValues[j]); }
				// Variable names are written before the header call so they precede the payoff and
				// feature names on the first line.
				output.addFirstLine(null, jso, false);
			}
		}
		
		// Values of variables
		for (int j = 2; j < Math.min(varValues.length, (numColumns * 2) + 1); j += 2) { output.addValue(varValues[j]); }
		
		// Read every JSONObject into CSV file
		readPlayerInfo(jso);
		readFeatureInfo(jso);
		output.endLine();
	}
	
	/**
	 * Looks for and outputs payoff information of an observation
	 * @param obj, JSON object to read from
	 */
	public void readPlayerInfo(JSONObject obj) {
		// Only the first player's payoff is written per observation.
		output.addValue(((JSONObject) ((JSONArray) obj.get("players")).get(0)).get("payoff"));
	}
	
	/**
	 * Looks for and outputs feature information of an observation
	 * @param obj, JSON object to read from
	 */
	@SuppressWarnings("unchecked")
	public void readFeatureInfo(JSONObject obj) {
		JSONObject features = (JSONObject) obj.get("features");
		// Print features
		if (features != null) {
			ArrayList<String> featureTypes = new ArrayList<String>(features.keySet());
			for (String key : featureTypes) {
				JSONObject ft = (JSONObject) features.get(key);
				ArrayList<String> subFeatures = new ArrayList<String>(ft.keySet());
				// Values follow the same nested key order used for the header row in addFirstLine.
				for (String sub : subFeatures) { output.addValue(ft.get(sub)); }
			}
		}
	}
	
	/**
	 * End output
	 */
	public void endDocument() { output.endDocument(); }
	
	/**
	 * Reads information from a JSON file
	 * @param file, current working file
	 * @return JSON object
	 */
	public JSONObject loadFile(File file) {
		FileInputStream stream = null;
		try {
			stream = new FileInputStream(file);
			InputStreamReader reader = new InputStreamReader(stream);
			return (JSONObject) parser.parse(reader);
		}
		catch (Exception e) { e.printStackTrace(); }
		finally { IOUtils.closeQuietly(stream); }
		// Reached only after a read or parse failure; callers dereference the result, so a bad
		// file fails there.
		return null;
	}

}
