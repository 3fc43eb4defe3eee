package milator.aissupport;

import java.util.Vector;

/** 
 * This class respresents the configuration that is used to connect to a 
 * server that can give out NMEA sentences. The advantage of having it
 * separated out into a config object is that we can then define a bunch of default 
 * configs that will make it easy for the end user to just pick a configuration & 
 * start using it. 
 */  

class NmeaConnectionConfiguration
{
	/**
	 * The name doubles as the marker for the special "last used" entry;
	 * isLastConnectionSettingsConfiguration compares against it.
	 */
	static String LAST_CONNECTION_SETTINGS = "Last Use Connection Settings";	
	private static NmeaConnectionConfiguration _lastConnectionSetting = null;
	private static Vector _predefConfigsV = null;
	static String[] _predefConfigNames = null;
	
	String _configuratonName; 
	int    _linkType;
	String _hostName;
	int    _port;
	
	NmeaConnectionConfiguration(String configurationName, int linkType, String hostName, int port)
	{
		_configuratonName = configurationName; 
		_linkType = linkType;
		_hostName = hostName;
		_port = port;
	}
	
	String getConfigurationName(){return _configuratonName;}
	int    getLinkType(){return _linkType;}
	String getHostName(){return _hostName;}
	int    getPort(){return _port;}
	
	static NmeaConnectionConfiguration getLastConnectionSettingsConfiguration()
	{
		if(_lastConnectionSetting == null)
			_lastConnectionSetting = new NmeaConnectionConfiguration(LAST_CONNECTION_SETTINGS, 0, "", -1);
		return _lastConnectionSetting; 
	}
	
	static Vector getPredefinedConfigurations()
	{
		// The last-used entry is always added first, which getLastConnectionSettingsIndex relies
		// on by returning 0.
		if(_predefConfigsV == null)
		{
			_predefConfigsV = new Vector();
			// Add the special 'Last Used' Connection settings
			NmeaConnectionConfiguration config = getLastConnectionSettingsConfiguration();
			_predefConfigsV.addElement(config);
			// Add the MiniPlex configuration
			config = new NmeaConnectionConfiguration("MiniPlex Defaults", 0, "10.0.0.1", 10110);
			_predefConfigsV.addElement(config);
		}
		return _predefConfigsV;
	}
	
	boolean isLastConnectionSettingsConfiguration(){return (_configuratonName != null) && _configuratonName.equals(LAST_CONNECTION_SETTINGS);}
	
	static String[] getPredefinedConfigurationsNames()
	{
		// The names are built once and cached, so configurations added to the Vector afterwards do
		// not appear in this array.
		if(_predefConfigNames == null)
		{
			Vector vec = getPredefinedConfigurations();
			if(vec != null)
			{
				int sz = vec.size();
				_predefConfigNames = new String[sz];
				for(int i = 0; i < sz; i++)
				{
					NmeaConnectionConfiguration config = (NmeaConnectionConfiguration)vec.elementAt(i);
					String str = config.getConfigurationName();
					_predefConfigNames[i] = str;
				}
			}
		}
		return _predefConfigNames;
	}
	
	static int getLastConnectionSettingsIndex(){return 0;}
}
