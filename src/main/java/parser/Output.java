package parser;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Writes comma-separated rows; every value is followed by a comma, so each row ends with a
 * trailing comma before the newline.
 */
public class Output {
	
	// Variables
	private FileWriter writer;
	private boolean headersDone;
	
	/**
	 * Constructor
	 * @param filename, output file name (appended to if it already exists)
	 */
	public Output(String filename) {
		try {
			File file = new File(filename);
			
			// An existing file is taken to already hold a header row, so headers are written only
			// when the file is new; later runs append rows under the old header.
			if (!file.exists()) {
				file.createNewFile();
				writer = new FileWriter(file);
				headersDone = false;
			}
			else {
				writer = new FileWriter(file, true);
				headersDone = true;
			}
		}
		// Without a writer no row can be written, so the failure ends the run here.
		catch (IOException e) { throw new RuntimeException(e); }
	}
	
	/**
	 * Add first line of output file
	 * @param array, JSON array of observations
	 * @param obs, JSON object to read from
	 * @param allObs, true when reading from an EGTA file
	 */
	@SuppressWarnings("unchecked")
	public void addFirstLine(JSONArray array, JSONObject obs, boolean allObs) {
		try {
			JSONObject features = null;
			
			// Reading from EGTA file
			if (allObs && obs == null) {
				JSONObject first = (JSONObject) array.get(0);
				JSONObject sg = (JSONObject) (((JSONArray) first.get("symmetry_groups")).get(0));
				// The first column is named from the first observation's first symmetry group, as
				// role_strategy.
				addValue(sg.get("role") + "_" + sg.get("strategy"));
				features = (JSONObject) first.get("features");
			}
			
			// Reading from observation file
			else if (!allObs && array == null) {
				addValue("payoff");
				features = (JSONObject) obs.get("features");
			}
			
			// Print features
			if (features != null) {
				// Header names come from the key order of the features map; value rows must walk
				// the same maps in the same order or columns shift.
				ArrayList<String> featureTypes = new ArrayList<String>(features.keySet());
				for (String key : featureTypes) {
					JSONObject ft = (JSONObject) features.get(key);
					ArrayList<String> subFeatures = new ArrayList<String>(ft.keySet());
					for (String sub : subFeatures) { addValue(key + "_" + sub); }
				}
			}
			
			// Marked done before the newline so a later call never writes a second header.
			headersDone = true;
			endLine();
		}
		catch (Exception e) { e.printStackTrace(); }
	}
	
	/**
	 * Add value to current line of output file
	 * @param value, Object to print
	 */
	public void addValue(Object value) {
		try {
			writer.append(value.toString());
			writer.append(',');
		}
		catch (IOException e) { e.printStackTrace(); }
	}
	
	/**
	 * End current line in output file
	 */
	public void endLine() {
		try { writer.append('\n'); }
		catch (IOException e) { e.printStackTrace(); }
	}
	
	/**
	 * Flush and close current writer
	 */
	public void endDocument() {
		try {
			writer.flush();
			writer.close();
		}
		catch (IOException e) { e.printStackTrace(); }
	}
	
	public boolean getHeadersDone() { return headersDone; }

}
