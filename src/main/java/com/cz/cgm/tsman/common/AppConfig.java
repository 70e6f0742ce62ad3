/*
 * Loads the application settings from the XML file given by Configuration.getAppConfigFile(), can
 * merge in per-customer settings from a remote configuration file, and writes everything back in
 * one fixed layout. load reads the file and passes it to parseConfig, which fills the global
 * fields, the AIS backup list and the per-customer map. When remote configuration is enabled,
 * loadRemoteConfiguration may first download a newer CGM_CIS_RTS-R-C_*.xml file through
 * DistrService and keeps the text of the newest valid one. createConfig then embeds that text and
 * parseConfig runs again. The per-customer getters look up the customer id first, then the
 * "default" entry, then the global value, and close refreshes the global values from a fresh
 * instance before saving.
 */
package com.cz.cgm.tsman.common;

import com.cz.cgm.tsman.AisInfo;
import com.cz.cgm.tsman.distributor.DistrService;
import com.cz.cgm.tsman.support.XmlHelper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Application configuration.
 * 
 * 
 * Configuration format in XML: 
 * &lt;configuration&gt;
 *   &lt;appSettings&gt;
 *     &lt;analysis&gt;
 *       &lt;maxrepofiles&gt;180&lt;/maxrepofiles&gt;
 *       &lt;numberperhour&gt;360&lt;/numberperhour&gt;
 *     &lt;/analysis&gt;
 *     &lt;restamping&gt;
 *       &lt;maxrepofiles&gt;30&lt;/maxrepofiles&gt;
 *       &lt;numberperhour&gt;60&lt;/numberperhour&gt;
 *     &lt;/restamping&gt;
 *     &lt;general&gt;
 *       &lt;sleep days="1,2,3,4"&gt;
 *         &lt;from&gt;14:00&lt;/from&gt;
 *         &lt;to&gt;14:05&lt;/to&gt;
 *       &lt;/sleep&gt;      
 *     &lt;/general&gt;
 *   &lt;/appSettings&gt;
 *   &lt;remoteConfiguration&gt;
 *     &lt;appSettings customers="sapId1,sapId2"&gt;
 *       &lt;analysis&gt;
 *         &lt;maxrepofiles&gt;180&lt;/maxrepofiles&gt;
 *         &lt;numberperhour&gt;360&lt;/numberperhour&gt;
 *       &lt;/analysis&gt;
 *       &lt;restamping&gt;
 *         &lt;maxrepofiles&gt;30&lt;/maxrepofiles&gt;
 *         &lt;numberperhour&gt;60&lt;/numberperhour&gt;
 *       &lt;/restamping&gt;
 *       &lt;general&gt;
 *         &lt;sleep days="1,2,3,4"&gt;
 *           &lt;from&gt;14:00&lt;/from&gt;
 *           &lt;to&gt;15:00&lt;/to&gt;
 *         &lt;/sleep&gt;      
 *       &lt;/general&gt;
 *     &lt;/appSettings&gt;
 *   &lt;/remoteConfiguration&gt;
 * &lt;/configuration&gt;
 */
public class AppConfig {
	
	private static final Logger logger = LoggerFactory.getLogger(AppConfig.class);	
	
	/**
	 * Text of the newest local remote configuration file that passed xmlContentIsRemoteConfig; it
	 * stays empty while no such file has been found, and createConfig then adds no remote block.
	 */
	private String remoteConfigXML = "";
	/**
	 * The four limits keep these initial values whenever the file lacks the element or its text is
	 * not purely digits.
	 */
	private int analMaxRepoFiles = 180;
	private int analNumberPerHour = 360;	
	private int rtsMaxRepoFiles = 30;
	private int rtsNumberPerHour = 60;
	/**
	 * Written to the file only when non-empty; parseConfig stores any usercredentials text exactly
	 * as found, even an empty one.
	 */
	private String rtsUserCredentials = "";
	private SleepDays genSleepDays = new SleepDays();
	/**
	 * parseConfig never reads this value, so it stays at its initial value and createConfig writes
	 * it only for information.
	 */
	private int focusedDaysToExpiration = 300;
	/**
	 * Read from the file's general block; while false, the per-customer getters fall back to the
	 * global values and createConfig leaves out the remote block.
	 */
	private boolean remoteConfSupported = true;

	/**
	 * Rebuilt by each parseConfig run from the aisInfo elements, and written back under
	 * aisInfoBackup by createConfig.
	 */
	private List<AisInfo> listAisInfo = new ArrayList<>();
	/**
	 * Maps each customer id from a remote appSettings block to its settings; a block without a
	 * customers attribute is stored under the key "default".
	 */
	private Map<String, SapIdConfInfo> mapSapIdConfInfo = new HashMap<>();

	/**
	 * Set only when load finishes without an exception; save uses null here to tell a file that
	 * failed to load apart from one that does not exist yet.
	 */
	private Instant lastLoad = null;	
	
	/**
	 * Constructor.
	 */
	public AppConfig() {
		// Saving right after loading rewrites the file in the canonical layout that createConfig
		// produces. This includes the embedded remote block. If there is no file yet, the
		// defaults are written; a file that could not be loaded is left as it is.
		load();
		save();
	}

	/**
	 * Refresh and save configuration.
	 */
	public void close() {
		logger.info(String.format("+close"));
		// refresh builds a second AppConfig, whose constructor itself loads and rewrites the file,
		// before copying its global values into this instance. The save that follows therefore
		// writes this instance's AIS list and remote block over that file.
		refresh();
		save();		
		logger.info(String.format("-close"));
	}	
	
	/**
	 * Get app lastLoad.
	 * @return app lastLoad.
	 */
	public Instant getLastLoad() {
		return lastLoad;
	}	

	/**
	 * Set app aisInfoList.
	 * @param value the aisInfoList.
	 */
	public void setAisInfoList(List<AisInfo> value) {
		// The given list is stored by reference and is written out by the next save.
		listAisInfo = value;
	}
	
	/**
	 * Get app aisInfoList.
	 * @return app aisInfoList.
	 */
	public List<AisInfo> getAisInfoList() {
		return listAisInfo;
	}
	
	/**
	 * Get default app analMaxRepoFiles.
	 * @return default app analMaxRepoFiles.
	 */
	public int getAnalMaxRepoFiles() {
		return analMaxRepoFiles;
	}
	
	/**
	 * Get app analMaxRepoFiles for SapId(Custumer).
	 * @return app analMaxRepoFiles for SapId(Custumer).
	 */
	public int getAisAnalMaxRepoFiles(final String customerSapId) {
		// Example: with remote configuration enabled, customer "X" absent from the map and a
		// "default" entry holding 200, the result is 200. With remote configuration disabled, the
		// result is the global value, 180 unless the file sets another one.
		Integer result = null;
		// Map entries already hold the global values as of the last parse for any field their
		// remote block leaves out, so an entry is never incomplete.
		if(remoteConfSupported) {
			if(mapSapIdConfInfo.containsKey(customerSapId)) {
				result = mapSapIdConfInfo.get(customerSapId).getAnalMaxRepoFiles();
			} else {
				if(mapSapIdConfInfo.containsKey("default")) {
					result = mapSapIdConfInfo.get("default").getAnalMaxRepoFiles();
				}
			}
		}		
		if(result == null) {
			result = getAnalMaxRepoFiles();
		}
		return result;
	}	
	
	/**
	 * Get app rtsMaxRepoFiles.
	 * @return app rtsMaxRepoFiles.
	 */
	public int getRtsMaxRepoFiles() {
		return rtsMaxRepoFiles;
	}	
	
	/**
	 * Get app rtsMaxRepoFiles for SapId(Custumer).
	 * @return app rtsMaxRepoFiles for SapId(Custumer).
	 */
	public int getAisRtsMaxRepoFiles(final String customerSapId) {
		// Resolves in the same order as getAisAnalMaxRepoFiles: the customer entry, then
		// "default", then the global restamping limit.
		Integer result = null;
		if(remoteConfSupported) {
			if(mapSapIdConfInfo.containsKey(customerSapId)) {
				result = mapSapIdConfInfo.get(customerSapId).getRtsMaxRepoFiles();
			} else {
				if(mapSapIdConfInfo.containsKey("default")) {
					result = mapSapIdConfInfo.get("default").getRtsMaxRepoFiles();
				}
			}
		}
		if(result == null) {
			result = getRtsMaxRepoFiles();
		}
		return result;
	}
	
	/**
	 * Get default app analNumberPerHour.
	 * @return default app analNumberPerHour.
	 */
	public int getAnalNumberPerHour() {
		return analNumberPerHour;
	}	
	
	/**
	 * Get app analNumberPerHour for SapId(Custumer).
	 * @return app analNumberPerHour for SapId(Custumer).
	 */
	public int getAisAnalNumberPerHour(final String customerSapId) {
		// Resolves in the same order as getAisAnalMaxRepoFiles, using the hourly analysis count.
		Integer result = null;
		if(remoteConfSupported) {		
			if(mapSapIdConfInfo.containsKey(customerSapId)) {
				result = mapSapIdConfInfo.get(customerSapId).getAnalNumberPerHour();
			} else {
				if(mapSapIdConfInfo.containsKey("default")) {
					result = mapSapIdConfInfo.get("default").getAnalNumberPerHour();
				}
			}
		}
		if(result == null) {
			result = getAnalNumberPerHour();
		}
		return result;
	}	
	
	/**
	 * Get default app rtsNumberPerHour.
	 * @return default app rtsNumberPerHour.
	 */
	public int getRtsNumberPerHour() {
		return rtsNumberPerHour;
	}
	
	/**
	 * Get app rtsNumberPerHour for SapId(Custumer).
	 * @return app rtsNumberPerHour for SapId(Custumer).
	 */
	public int getAisRtsNumberPerHour(final String customerSapId) {
		// Resolves in the same order as getAisAnalMaxRepoFiles, using the hourly restamping count.
		Integer result = null;
		if(remoteConfSupported) {
			if(mapSapIdConfInfo.containsKey(customerSapId)) {
				result = mapSapIdConfInfo.get(customerSapId).getRtsNumberPerHour();
			} else {
				if(mapSapIdConfInfo.containsKey("default")) {
					result = mapSapIdConfInfo.get("default").getRtsNumberPerHour();
				}
			}
		}
		if(result == null) {
			result = getRtsNumberPerHour();
		}
		return result;
	}	
	
	/**
	 * Get app rtsUserCredentials.
	 * @return app rtsUserCredentials.
	 */
	public String getRtsUserCredentials() {
		return rtsUserCredentials;
	}		
	
	/**
	 * Get default app genSleepDays.
	 * @return default app genSleepDays.
	 */
	public SleepDays getGenSleepDays() {
		// Returns the object held by this instance rather than a copy; refresh updates this same
		// object in place, so holders of the reference see the new values.
		return genSleepDays;
	}

	/**
	 * Get app genSleepDays for SapId(Custumer).
	 * @return app genSleepDays for SapId(Custumer).
	 */
	public SleepDays getAisGenSleepDays(final String customerSapId) {
		// Returns the SleepDays object of the matching map entry, which all ids listed in the same
		// remote block share, or else the global object itself.
		SleepDays result = null;
		if(remoteConfSupported) {		
			if(mapSapIdConfInfo.containsKey(customerSapId)) {
				result = mapSapIdConfInfo.get(customerSapId).getGenSleepDays();
			} else {
				if(mapSapIdConfInfo.containsKey("default")) {
					result = mapSapIdConfInfo.get("default").getGenSleepDays();
				}
			}
		}
		if(result == null) {
			result = getGenSleepDays();
		}
		return result;
	}	
	
	/**
	 * Get app focusedDaysToExpiration.
	 * @return app focusedDaysToExpiration.
	 */
	public int getFocusedDaysToExpiration() {
		return focusedDaysToExpiration;
	}
	
	/**
	 * Get app remoteConfSupported.
	 * @return app remoteConfSupported.
	 */
	public boolean getRemoteConfSupported() {
		return remoteConfSupported;
	}	

	

	/**
	 * Load configuration from the config file.
	 */
	private void load() {
		logger.info(String.format("+load"));		
		try {
			// A missing or unreadable file throws here; the catch below then leaves lastLoad null,
			// and save writes the defaults only if no file exists.
			String configXML = new String(Files.readAllBytes(Configuration.getAppConfigFile().toPath()), StandardCharsets.UTF_8);
			parseConfig(configXML);				
			// This flag now holds the value read from the file just parsed, so the file itself
			// decides whether remote configuration is fetched.
			if(remoteConfSupported) {
				loadRemoteConfiguration();
				// The remote block only reaches mapSapIdConfInfo through this round trip: embed it
				// with createConfig, then parse the combined document again. If no valid remote
				// file was found, remoteConfigXML is empty, so the rebuilt document has no remote
				// block and the second parse leaves the map empty.
				configXML = createConfig();
				// getElementsByTagName(...).item(0) returns the first match in document order.
				// createConfig writes the top-level appSettings before the embedded block, so the
				// global values read here stay those of the local file.
				parseConfig(configXML);				
			}
			lastLoad = Instant.now();
		}
		catch(Exception e) {
			logger.error(String.format("load->Exception|%s", e.getMessage()));
		}
		logger.info(String.format("-load"));
	}	

	/**
	 * Save data.
	 */
	private void save() {
		logger.info(String.format("+save"));
		// A file that exists but could not be loaded is left as it is, so its settings and AIS
		// backup are not replaced by the defaults.
		if(lastLoad == null && Configuration.getAppConfigFile().exists()) {
			logger.info(String.format("-save|not loaded"));
			return;
		}
		try {
			// The whole file is regenerated from the in-memory state, so hand edits outside the
			// recognised elements are lost, and Files.write replaces the previous contents.
			String xmlString = createConfig();
			Files.write(Configuration.getAppConfigFile().toPath(), xmlString.getBytes(StandardCharsets.UTF_8));
		} catch(IOException e) {
			logger.error(String.format("save->Exception|%s", e.getMessage()));
		}		
		logger.info(String.format("-save"));
	}
	
	
	/**
	 * Refresh settings from a freshly loaded configuration.
	 */
	private void refresh() {
		logger.info(String.format("+refresh"));
		try {
			// Creating this instance reads and rewrites the configuration file, and it fetches
			// remote configuration again if the file enables it.
			AppConfig newAppConfig = new AppConfig();
			// Only the global scalar settings are copied. Per-customer entries, the AIS list and
			// remoteConfigXML are not copied, so the following save writes this instance's own
			// values for them. The load time is copied too, so that save leaves a file that could
			// not be loaded as it is.
			analMaxRepoFiles = newAppConfig.getAnalMaxRepoFiles();
			analNumberPerHour = newAppConfig.getAnalNumberPerHour();
			rtsMaxRepoFiles = newAppConfig.getRtsMaxRepoFiles();
			rtsNumberPerHour = newAppConfig.getRtsNumberPerHour();
			// The existing SleepDays object is updated field by field rather than replaced, so
			// references already handed out by getGenSleepDays see the refreshed times.
			genSleepDays.setDaysOfWeekStr(newAppConfig.getGenSleepDays().getDaysOfWeekStr());
			genSleepDays.setTimeFrom(newAppConfig.getGenSleepDays().getTimeFrom());
			genSleepDays.setTimeTo(newAppConfig.getGenSleepDays().getTimeTo());
			rtsUserCredentials = newAppConfig.getRtsUserCredentials();
			remoteConfSupported = newAppConfig.getRemoteConfSupported();
			lastLoad = newAppConfig.getLastLoad();
		}
		catch(Exception e) {
			logger.error(String.format("refresh->Exception|%s", e.getMessage()));
		}
		logger.info(String.format("-refresh"));
	}	

	/**
	 * Create configuration string.
	 * @return configuration string to save.
	 */
	private String createConfig() {	
		logger.info(String.format("+createConfig"));

		StringBuilder xmlString = new StringBuilder();
		// These format strings contain no % sign, so String.format returns them unchanged.
		xmlString.append(String.format("<?xml version='1.0' encoding='UTF-8'?>\n"));
		xmlString.append(String.format("<configuration>\n"));
		xmlString.append(String.format("  <appSettings>\n"));
		xmlString.append(String.format("    <analysis>\n"));
		xmlString.append(String.format("      <!-- max. počet souborů z eRepozitory určených k analýze během jedné operace -->\n"));			
		xmlString.append(String.format("      <maxrepofiles>%s</maxrepofiles>\n", Integer.toString(getAnalMaxRepoFiles())));
		xmlString.append(String.format("      <!-- max. počet analýz provedených během jedné hodiny -->\n"));			
		xmlString.append(String.format("      <numberperhour>%s</numberperhour>\n", Integer.toString(getAnalNumberPerHour())));
		xmlString.append(String.format("    </analysis>\n"));
		xmlString.append(String.format("    <restamping>\n"));
		xmlString.append(String.format("      <!-- max. počet souborů z eRepozitory určených k přerazítkování během jedné operace -->\n"));			
		xmlString.append(String.format("      <maxrepofiles>%s</maxrepofiles>\n", Integer.toString(getRtsMaxRepoFiles())));
		xmlString.append(String.format("      <!-- max. počet přerazítkování provedených během jedné hodiny -->\n"));			
		xmlString.append(String.format("      <numberperhour>%s</numberperhour>\n", Integer.toString(getRtsNumberPerHour())));
		// Save rtsUserCredentials only if value is set (not empty).
		if(!getRtsUserCredentials().isEmpty()) {
			xmlString.append(String.format("      <!-- uživatelský přístup ke QTS serveru (pokud AIS nevlastní nebo nepředá platný token se službou QTS) -->\n"));	
			// Escaped so that &, < and similar characters keep the document well formed;
			// parseConfig gets the original text back through getTextContent.
			xmlString.append(String.format("      <usercredentials>%s</usercredentials>\n", StringEscapeUtils.escapeXml10(getRtsUserCredentials())));
		}
		xmlString.append(String.format("    </restamping>\n"));
		xmlString.append(String.format("    <general>\n"));
		xmlString.append(String.format("      <!-- pozastavení práce se soubory v určené dny (1,2,3,4,5,6,7) a hodiny (08:30-16:00) -->\n"));
		// The days are joined with commas into the days attribute, the same form parseConfig
		// passes back to setDaysOfWeekStr.
		xmlString.append(String.format("      <sleep days=\"%s\">\n", String.join(",", getGenSleepDays().getDaysOfWeekStr())));
		xmlString.append(String.format("        <from>%s</from>\n", getGenSleepDays().getTimeFromStr()));
		xmlString.append(String.format("        <to>%s</to>\n", getGenSleepDays().getTimeToStr()));
		xmlString.append(String.format("      </sleep>\n"));			
		// Marked readonly because parseConfig ignores this element, so changing it in the file has
		// no effect.
		xmlString.append(String.format("      <!-- readonly -->\n"));					
		xmlString.append(String.format("      <focusedDaysToExpiration>%s</focusedDaysToExpiration>\n", Integer.toString(getFocusedDaysToExpiration())));
		xmlString.append(String.format("      <!-- vzdálená configurace je podporována -->\n"));						
		xmlString.append(String.format("      <remoteConfSupported>%s</remoteConfSupported>\n", Boolean.toString(remoteConfSupported)));
		xmlString.append(String.format("    </general>\n"));
		xmlString.append(String.format("  </appSettings>\n"));
		xmlString.append(String.format("  <aisInfoBackup>\n"));
		for(AisInfo item : listAisInfo) {
			xmlString.append(String.format("    <aisInfo>\n"));
			// Every AIS field is escaped in the same way so that an arbitrary URL or key cannot
			// break the XML.
			xmlString.append(String.format("      <aistype>%s</aistype>\n", StringEscapeUtils.escapeXml10(item.getAisType())));
			xmlString.append(String.format("      <aisurl>%s</aisurl>\n", StringEscapeUtils.escapeXml10(item.getAisUrl())));
			xmlString.append(String.format("      <aswkey>%s</aswkey>\n", StringEscapeUtils.escapeXml10(item.getAswKey())));
			xmlString.append(String.format("      <aswserial>%s</aswserial>\n", StringEscapeUtils.escapeXml10(item.getAswSerial())));
			xmlString.append(String.format("      <lsmclid>%s</lsmclid>\n", StringEscapeUtils.escapeXml10(item.getLsmClid())));
			xmlString.append(String.format("    </aisInfo>\n"));
		}
		xmlString.append(String.format("  </aisInfoBackup>\n"));
		// When remote configuration is off, the remote block is dropped from the saved file.
		if(remoteConfSupported) {
			String remoteConfXML = remoteConfigXML;
			// Only the first line is removed, since an XML declaration is allowed only at the very
			// start of a document and this text is inserted in the middle.
			if (remoteConfXML.startsWith("<?xml")) {
				remoteConfXML = remoteConfXML.substring(remoteConfXML.indexOf('\n') + 1 );
			}
			xmlString.append(remoteConfXML + "\n");
		}
		xmlString.append(String.format("</configuration>"));
			
		logger.info(String.format("-createConfig"));
		return xmlString.toString();
	}	
	
	/**
	 * Parse configuration string and store data properties.
	 * @param xmlString configuration in XML format as string.
	 */
	private void parseConfig(final String xmlString) throws Exception {
		logger.info(String.format("+parseConfig"));
		// Empty input returns before the AIS list and the customer map are cleared, so both keep
		// their previous contents.
		if (xmlString == null || xmlString.isEmpty()) {
			logger.info(String.format("-parseConfig"));
			return;
		}		
		try {
			Document doc = XmlHelper.loadXMLFromString(xmlString);
			
			// general
			Node generalNode = doc.getElementsByTagName("general").item(0);
			if(generalNode != null) {				
				NodeList generalNodeChildList = generalNode.getChildNodes();				
				for (int i = 0; i < generalNodeChildList.getLength(); i++) {
					if(generalNodeChildList.item(i).getNodeType() == Node.ELEMENT_NODE) {
						String nodeName = generalNodeChildList.item(i).getLocalName();	
						String nodeText = generalNodeChildList.item(i).getTextContent();
						if("remoteConfSupported".equals(nodeName)) { 
							if(!nodeText.isEmpty()) {
								// Boolean.valueOf yields true only for "true" in any letter case;
								// any other non-empty text turns remote configuration off.
								remoteConfSupported = Boolean.valueOf(nodeText);
							}
						}
						// A missing days attribute or a missing from or to element is passed on as
						// an empty string.
						if("sleep".equals(nodeName)) {				
							String daysList = "";
							String timeFrom = "";
							String timeTo = "";
							Node sleep_Node = generalNodeChildList.item(i);
							NamedNodeMap sleep_Node_Attr = sleep_Node.getAttributes();
							Node sleep_Node_Attr_Days = sleep_Node_Attr.getNamedItem("days");
							if(sleep_Node_Attr_Days != null) {
								daysList = sleep_Node_Attr_Days.getTextContent();								
							}
							NodeList sleep_Node_Childs = sleep_Node.getChildNodes();
							for (int j = 0; j < sleep_Node_Childs.getLength(); j++) {
								if(sleep_Node_Childs.item(j).getNodeType() == Node.ELEMENT_NODE) {
									String childName = sleep_Node_Childs.item(j).getLocalName();	
									String childText = sleep_Node_Childs.item(j).getTextContent();	
									if("from".equals(childName)) {
										timeFrom = childText;
									}
									if("to".equals(childName)) {
										timeTo = childText;
									}									
								}								
							}							
							this.genSleepDays.setDaysOfWeekStr(daysList);
							this.genSleepDays.setTimeFromStr(timeFrom);
							this.genSleepDays.setTimeToStr(timeTo);
						}
					}
				}
			}			
			
			// analysis
			Node analysisNode = doc.getElementsByTagName("analysis").item(0);
			if(analysisNode != null) {				
				NodeList analysisNodeChildList = analysisNode.getChildNodes();
				for(int i = 0; i < analysisNodeChildList.getLength(); i++) {
					if(analysisNodeChildList.item(i).getNodeType() == Node.ELEMENT_NODE) {
						String nodeName = analysisNodeChildList.item(i).getLocalName();	
						String nodeText = analysisNodeChildList.item(i).getTextContent();	
						// isNumeric accepts digits only, so text such as "-5", " 180" or "" keeps
						// the previous value. A run of digits too large for an int makes
						// Integer.valueOf throw, and the catch at the end of this method rethrows
						// it, which aborts load.
						if("maxrepofiles".equals(nodeName) && StringUtils.isNumeric(nodeText)) {
							this.analMaxRepoFiles = Integer.valueOf(nodeText);
						}
						if("numberperhour".equals(nodeName) && StringUtils.isNumeric(nodeText)) {	
							this.analNumberPerHour = Integer.valueOf(nodeText);
						}
					}
				}                    
			}
			
			// restamping
			Node restampingNode = doc.getElementsByTagName("restamping").item(0);
			if(restampingNode != null) {				
				NodeList restampingNodeChildList = restampingNode.getChildNodes();
				for(int i = 0; i < restampingNodeChildList.getLength(); i++) {
					if(restampingNodeChildList.item(i).getNodeType() == Node.ELEMENT_NODE) {
						String nodeName = restampingNodeChildList.item(i).getLocalName();	
						String nodeText = restampingNodeChildList.item(i).getTextContent();	
						if("maxrepofiles".equals(nodeName) && StringUtils.isNumeric(nodeText)) {
							this.rtsMaxRepoFiles = Integer.valueOf(nodeText);
						}
						if("numberperhour".equals(nodeName) && StringUtils.isNumeric(nodeText)) {	
							this.rtsNumberPerHour = Integer.valueOf(nodeText);
						}
						// Taken as raw text content, and escaped again only when createConfig
						// writes it.
						if("usercredentials".equals(nodeName)) {	
							this.rtsUserCredentials = nodeText;
						}						
					}
				}                    
			}
			
			// aisInfo backup
			listAisInfo.clear();
			// This matches aisInfo elements anywhere in the document. Each match adds one AisInfo,
			// and any missing child field becomes an empty string.
			NodeList aisInfoNodeList = doc.getElementsByTagName("aisInfo");
			for (int i = 0; i < aisInfoNodeList.getLength(); i++) {
				String aistype = "";
				String aisurl = "";
				String aswkey = "";
				String aswserial = "";
				String lsmclid = "";				
				Node current = aisInfoNodeList.item(i);
				NodeList aisInfoItemNodeList = current.getChildNodes();
				for(int j = 0; j < aisInfoItemNodeList.getLength(); j++) {
					if(aisInfoItemNodeList.item(j).getNodeType() == Node.ELEMENT_NODE) {
						String nodeName = aisInfoItemNodeList.item(j).getLocalName();	
						String nodeText = aisInfoItemNodeList.item(j).getTextContent();	
						if("aistype".equals(nodeName)) aistype = nodeText;
						if("aisurl".equals(nodeName)) aisurl = nodeText;
						if("aswkey".equals(nodeName)) aswkey = nodeText;
						if("aswserial".equals(nodeName)) aswserial = nodeText;
						if("lsmclid".equals(nodeName)) lsmclid = nodeText;
					}
				}	
				listAisInfo.add(new AisInfo(aistype, aisurl, aswkey, aswserial, lsmclid));
			}

			// sapid configuration			
			mapSapIdConfInfo.clear();
			Node rcfg_Node = doc.getElementsByTagName("remoteConfiguration").item(0);
			if(rcfg_Node != null) {
				NodeList rcfg_Node_Childs = rcfg_Node.getChildNodes();				
				for(int i = 0; i < rcfg_Node_Childs.getLength(); i++) {
					if(rcfg_Node_Childs.item(i).getNodeType() == Node.ELEMENT_NODE) {
						String rcfg_Node_ChildName = rcfg_Node_Childs.item(i).getLocalName();
						// Each appSettings child of remoteConfiguration is a separate block that
						// applies to the ids in its customers attribute.
						if("appSettings".equals(rcfg_Node_ChildName)) {
							
							Node rcfg_appSett_Node = rcfg_Node_Childs.item(i);
							// sapids list
							String sapIdList = "default";
							// inher default configurations
							int analMaxRepoFiles = this.analMaxRepoFiles;
							int analNumberPerHour = this.analNumberPerHour;
							int rtsMaxRepoFiles = this.rtsMaxRepoFiles;
							int rtsNumberPerHour = this.rtsNumberPerHour;
							// Uses a new SleepDays object so that a remote sleep section cannot
							// alter the global one.
							SleepDays genSleepDays = new SleepDays();
							genSleepDays.setDaysOfWeekStr(this.genSleepDays.getDaysOfWeekStr());
							genSleepDays.setTimeFrom(this.genSleepDays.getTimeFrom());
							genSleepDays.setTimeTo( this.genSleepDays.getTimeTo());
							NamedNodeMap rcfg_Node_Child_Attr = rcfg_appSett_Node.getAttributes();
							Node rcfg_Node_Child_Attr_Customers = rcfg_Node_Child_Attr.getNamedItem("customers");
							if(rcfg_Node_Child_Attr_Customers != null) {
								sapIdList = rcfg_Node_Child_Attr_Customers.getTextContent();								
							}							
							NodeList rcfg_appSett_Node_Childs = rcfg_appSett_Node.getChildNodes();
							for(int j = 0; j < rcfg_appSett_Node_Childs.getLength(); j++) {
								if(rcfg_appSett_Node_Childs.item(j).getNodeType() == Node.ELEMENT_NODE) {	
									String rcfg_appSett_Node_ChildName = rcfg_appSett_Node_Childs.item(j).getLocalName();
									if("analysis".equals(rcfg_appSett_Node_ChildName)) {
										NodeList childNodes = rcfg_appSett_Node_Childs.item(j).getChildNodes();
										// Unlike the top-level loops, this loop has no
										// element-type check; text nodes have a null local name,
										// so they fail every equals test and are skipped.
										for(int k = 0; k < childNodes.getLength(); k++) {
											String childName = childNodes.item(k).getLocalName();	
											String childText = childNodes.item(k).getTextContent();	
											if("maxrepofiles".equals(childName) && StringUtils.isNumeric(childText)) {
												analMaxRepoFiles = Integer.valueOf(childText);
											}
											if("numberperhour".equals(childName) && StringUtils.isNumeric(childText)) {	
												analNumberPerHour = Integer.valueOf(childText);
											}
										}
									}
									if("restamping".equals(rcfg_appSett_Node_ChildName)) {
										NodeList childNodes = rcfg_appSett_Node_Childs.item(j).getChildNodes();
										for(int k = 0; k < childNodes.getLength(); k++) {
											String childName = childNodes.item(k).getLocalName();	
											String childText = childNodes.item(k).getTextContent();	
											if("maxrepofiles".equals(childName) && StringUtils.isNumeric(childText)) {
												rtsMaxRepoFiles = Integer.valueOf(childText);
											}
											if("numberperhour".equals(childName) && StringUtils.isNumeric(childText)) {	
												rtsNumberPerHour = Integer.valueOf(childText);
											}
										}
									}
									if("general".equals(rcfg_appSett_Node_ChildName)) {										
										NodeList childNodes = rcfg_appSett_Node_Childs.item(j).getChildNodes();
										for(int k = 0; k < childNodes.getLength(); k++) {
											String childName = childNodes.item(k).getLocalName();
											// The remote sleep element replaces all three sleep
											// values at once, so a missing from or to becomes an
											// empty string instead of inheriting the global time.
											if("sleep".equals(childName)) {				
												String daysList = "";
												String timeFrom = "";
												String timeTo = "";
												Node sleep_Node = childNodes.item(k);
												NamedNodeMap sleep_Node_Attr = sleep_Node.getAttributes();
												Node sleep_Node_Attr_Days = sleep_Node_Attr.getNamedItem("days");
												if(sleep_Node_Attr_Days != null) {
													daysList = sleep_Node_Attr_Days.getTextContent();								
												}
												NodeList sleep_Node_Childs = sleep_Node.getChildNodes();
												for (int l = 0; l < sleep_Node_Childs.getLength(); l++) {
													if(sleep_Node_Childs.item(l).getNodeType() == Node.ELEMENT_NODE) {
														String slpNodeChildName = sleep_Node_Childs.item(l).getLocalName();	
														String slpNodeChildText = sleep_Node_Childs.item(l).getTextContent();	
														if("from".equals(slpNodeChildName)) timeFrom = slpNodeChildText;
														if("to".equals(slpNodeChildName)) timeTo = slpNodeChildText;					
													}								
												}	
												genSleepDays.setDaysOfWeekStr(daysList);
												genSleepDays.setTimeFromStr(timeFrom);
												genSleepDays.setTimeToStr(timeTo);
											}
										}
									}									
								}
							}
							
							// Example: "sapId1,,sapId2" gives two entries, because the empty piece
							// is skipped. Ids are not trimmed, so "a, b" stores the key " b". When
							// an id appears in several blocks, the later block overwrites the
							// earlier one.
							String[] sapIdArray = sapIdList.split(",");
							for (int m = 0; m < sapIdArray.length; m++) {
								if(!sapIdArray[m].isEmpty()) {
									// store configuration
									SapIdConfInfo sapIdConfInfo = new SapIdConfInfo(sapIdArray[m], analMaxRepoFiles, analNumberPerHour, rtsMaxRepoFiles, rtsNumberPerHour, genSleepDays);
									mapSapIdConfInfo.put(sapIdArray[m], sapIdConfInfo);
								}
							} 
						}
					}
				}
			}
		}
		catch(Exception e) {
			logger.error(String.format("parseConfig->Exception|%s", e.getMessage()));
			// Rethrown after logging so that load also stops and leaves lastLoad null.
			throw e;
		}
		logger.info(String.format("-parseConfig"));
	}
	
	/**
	 * Validate if xml content is xml remote configuration.
	 * @param xmlString xml string to validate.
	 * @return true if xml string is valid scpecified content.
	 * Content validation structure: 
	 * <configuration>
	 * 		<remoteConfiguration>
	 * 		.....
	 * 		</remoteConfiguration>
	 * </configuration>
	 */
	private boolean xmlContentIsRemoteConfig(final String xmlString) {
		logger.info(String.format("+xmlContentIsRemoteConfig"));
		boolean result = false;
		try {
			if(xmlString != null && !xmlString.isEmpty()) {
				Document doc = XmlHelper.loadXMLFromString(xmlString);
				// The test only requires a remoteConfiguration element somewhere in the document.
				// Text that cannot be parsed throws, is caught below and yields false.
				Node rmtCfg_node = doc.getElementsByTagName("remoteConfiguration").item(0);
				if(rmtCfg_node != null) {
					result = true;
				}
			}			
		}
		catch(Exception e) {
			logger.error(String.format("xmlContentIsRemoteConfig->Exception|%s", e.getMessage()));
		}
		logger.info(String.format("-xmlContentIsRemoteConfig|%s", result));
		return result;		
	}

	/**
	 * Download current remote configuration.
	 */
	private void loadRemoteConfiguration() {
		logger.info(String.format("+loadRemoteConfiguration"));
		try {	
			// An empty string means there is no local remote file yet.
			String myLastVersion = getLocalLastDistrVersion();
			DistrService distrService = new DistrService();
			String lastDistrVersion = distrService.getLastDistrVersions(myLastVersion);	
			// Downloading latest file.
			if ((myLastVersion.isEmpty() && !lastDistrVersion.isEmpty()) || (!myLastVersion.isEmpty() && !lastDistrVersion.isEmpty() && 
					(Long.valueOf(lastDistrVersion) > Long.valueOf(myLastVersion)))) {
				distrService.downloadDistrVersion(lastDistrVersion);
			}
			// Get remote configuration.	
			File myLastVersionFile = getLocalLastDistrFile();			
			if(myLastVersionFile != null) {
				String remoteConfigXML = new String(Files.readAllBytes(myLastVersionFile.toPath()), StandardCharsets.UTF_8);
				// Invalid content is ignored, and remoteConfigXML keeps whatever it held before.
				if(xmlContentIsRemoteConfig(remoteConfigXML)) {
					this.remoteConfigXML = remoteConfigXML;
				}
			}
		}
		catch(Exception e) {
			logger.error(String.format("loadRemoteConfiguration->Exception|%s", e.getMessage()));
		}
		logger.info(String.format("-loadRemoteConfiguration"));
	}
	
	/**
	 * Get local version of last distribution.
	 * @return local version of last distribution.
	 */
	private String getLocalLastDistrVersion() {
		String result = "";
		Long lngResult = null;
		// Returns the version string with the largest numeric value, for example "12" when
		// versions 7 and 12 are present, or "" when no file matches. A version too long for a long
		// makes Long.valueOf throw to the caller.
		List<File> list = Utils.getDirectoryFiles(Configuration.getAppConfigPath().toFile(), "CGM_CIS_RTS-R-C_*.xml");
		for(File item : list) {
			// CGM_CIS_RTS-R-C_<version> >> <version>
			String fileVersion = Utils.extractNumsFromString(item.getName());			
			if((fileVersion != null) && (!fileVersion.isEmpty())) {
				Long lngFileVersion = Long.valueOf(fileVersion);
				// The strict comparison keeps the first file found when two names carry equal
				// versions.
				if(lngResult == null || lngFileVersion > lngResult) {
					lngResult = lngFileVersion;
					result = fileVersion;		
				}
			}
		}
		return result;
	}
	
	/**
	 * Get local file of last distribution.
	 * @return local file.
	 */
	private File getLocalLastDistrFile() {
		File result = null;
		Long lngResult = null;        
		// Uses the same selection as getLocalLastDistrVersion but returns the file itself, or null
		// when none matches; the two agree only if the directory does not change between the
		// calls.
		List<File> list = Utils.getDirectoryFiles(Configuration.getAppConfigPath().toFile(), "CGM_CIS_RTS-R-C_*.xml");
		for(File item : list) {    	    
			// CGM_CIS_RTS-R-C_<version> >> <version>
			String fileVersion = Utils.extractNumsFromString(item.getName());
			if((fileVersion != null) && (!fileVersion.isEmpty())) {
				Long lngFileVersion = Long.valueOf(fileVersion);
				if(lngResult == null || lngFileVersion > lngResult) {
					lngResult = lngFileVersion;
					result = item;
				}				
			}			
		}
		return result;
	}	


	
}
