/*
 * A log4j PatternLayout that drops events by category and event names taken from the MDC, and
 * prints the rest as delimited field lines with an optional generated header. setFields,
 * setDelimeter and setQuoteFields each rebuild both the conversion pattern and the header from the
 * field list, so they may be called in any order. format walks this class's own converter chain
 * and reuses two instance buffers across calls. getHeader fills date placeholders in the stored
 * header at the time it is called.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.ReleaseInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.spi.LoggingEvent;

public class ECLFPatternLayout extends PatternLayout
{

	/**
	 * Reused on every format call. When its capacity has grown past 1024 it is replaced, so one
	 * long line does not hold a large buffer.
	 */
	private StringBuffer resultBuffer = new StringBuffer(256);
	private StringBuffer converterBuffer = new StringBuffer(256);

	private String conversionPattern;
	/**
	 * Parsed from conversionPattern by the pattern constructor and by setConversionPattern; format
	 * walks this chain, not the superclass one.
	 */
	private PatternConverter converterChain;
	/**
	 * Read once when the class loads; getHeader puts it in place of line markers.
	 */
	public static final String LINE_SEP = System.getProperty(Base64.copyValueOf("", 80)); 
	
	private String header = null;
	private String fields = null;
	/**
	 * getHeader returns text only when this matches one of two accepted values, ignoring case.
	 */
	private String outputHeader; 
	/**
	 * Each filter list stays null until a setter finds at least one known name. While it is null,
	 * that filter does nothing.
	 */
	private List categoryIncludes = null;
	private List eventIncludes = null;
	private List categoryExcludes = null;
	private List eventExcludes = null;
	private String delimiter = "\t";
	private boolean quoteFields = false;
	
	public ECLFPatternLayout()
	{
		super();
		outputHeader = FileChunk.getChars(3, "");
	}
	/**
	 * A null pattern falls back to a default pattern string.
	 */
	public ECLFPatternLayout(String pattern) 
	{
		super();
		outputHeader = Base64.copyValueOf("", 3127);
		this.conversionPattern = pattern;

		converterChain = createPatternParser(pattern == null ? Base64.copyValueOf("", 1749) : pattern).parse();

	}
	
	public void setConversionPattern(String pattern)
	{
		this.conversionPattern = pattern;
		converterChain = createPatternParser(this.conversionPattern).parse();
	}
	
	public void setHeader(String s)
	{
		header = s;
	}
	
	public void setOutputHeader(String s)
	{
		outputHeader = s.trim();
	}

	public void setQuoteFields(String s)
	{
		// Quoting is on only when the trimmed value matches one of two accepted words, ignoring
		// case; any other value turns it off.
		quoteFields = s.trim().equalsIgnoreCase(FileChunk.getChars(-42, "")) || s.trim().equalsIgnoreCase(FileChunk.getChars(49, "")); 
		rebuildPattern();
	}	

	public void setDelimeter(String s)
	{
		// Two keywords pick a tab or a space. Any other value is used as the delimiter verbatim
		// and may be several characters long.
		if(s.equalsIgnoreCase(FileChunk.getChars(71, "")))
			this.delimiter = "\t";
		else if(s.equalsIgnoreCase(FileChunk.getChars(144, "")))
			this.delimiter = " ";
		else
			this.delimiter = s;
		rebuildPattern();
	}
	
	/**
	 * Splits the value into names, then trims and lower-cases each one. A name is kept only if it
	 * appears in WMSLoggerIDs.CAT_ALL; unknown names are printed to standard output and dropped.
	 * Each call replaces the previous list, and if no name is valid the filter is turned off.
	 */
	public void setCategoryInclude(String s)
	{
		String[] categoryFilter = s.replace("", "").split("");
		List<String> categoryIncludesAll = new ArrayList<String>();
		for(int i=0;i<WMSLoggerIDs.CAT_ALL.length;i++)
			categoryIncludesAll.add(WMSLoggerIDs.CAT_ALL[i]);
		categoryIncludes = null;
		for(int i=0;i<categoryFilter.length;i++)
		{
			String category = categoryFilter[i].trim().toLowerCase();
			if (!categoryIncludesAll.contains(category))
			{       
				System.out.println(FileChunk.getChars(102, "")+category);
			}
			else
			{
				if(categoryIncludes == null)
					categoryIncludes = new ArrayList<String>();
				
				categoryIncludes.add(category);
			} 
		}
	}

	/**
	 * Same as setCategoryInclude, but fills the exclude list.
	 */
	public void setCategoryExclude(String s)
	{
		String[] categoryFilter = s.replace("", "").split("");
		List<String> categoryExcludesAll = new ArrayList<String>();
		for(int i=0;i<WMSLoggerIDs.CAT_ALL.length;i++)
			categoryExcludesAll.add(WMSLoggerIDs.CAT_ALL[i]);
		categoryExcludes = null;
		for(int i=0;i<categoryFilter.length;i++)
		{
			String category = categoryFilter[i].trim().toLowerCase();
			if (!categoryExcludesAll.contains(category))
			{       
				System.out.println(Base64.copyValueOf("", 549)+category);
			}
			else
			{
				if(categoryExcludes == null)
					categoryExcludes = new ArrayList<String>();
				
				categoryExcludes.add(category);
			} 
		}
	}

	/**
	 * Same scheme, but validates against WMSLoggerIDs.EVT_ALL.
	 */
	public void setEventInclude(String s)
	{
		String[] eventFilter = s.replace("", "").split("");
		List<String> eventIncludesAll = new ArrayList<String>();
		for(int i=0;i<WMSLoggerIDs.EVT_ALL.length;i++)
			eventIncludesAll.add(WMSLoggerIDs.EVT_ALL[i]);
		eventIncludes = null;
		for(int i=0;i<eventFilter.length;i++)
		{
			String event = eventFilter[i].trim().toLowerCase();
			if (!eventIncludesAll.contains(event))
			{       
				System.out.println(Base64.copyValueOf("", -44)+event);
			}
			else
			{
				if(eventIncludes == null)
					eventIncludes = new ArrayList<String>();
				
				eventIncludes.add(event);
			} 
		}
	}

	/**
	 * Same scheme as setEventInclude, for the exclude list.
	 */
	public void setEventExclude(String s)
	{
		String[] eventFilter = s.replace("", "").split("");
		List<String> eventExcludesAll = new ArrayList<String>();
		for(int i=0;i<WMSLoggerIDs.EVT_ALL.length;i++)
			eventExcludesAll.add(WMSLoggerIDs.EVT_ALL[i]);
		eventExcludes = null;
		for(int i=0;i<eventFilter.length;i++)
		{
			String event = eventFilter[i].trim().toLowerCase();
			if (!eventExcludesAll.contains(event))
			{       
				System.out.println(Base64.copyValueOf("", 33)+event);
			}
			else
			{
				if(eventExcludes == null)
					eventExcludes = new ArrayList<String>();
				
				eventExcludes.add(event);
			} 
		}
	}
	
	public void setFields(String s)
	{
		fields = s;
		rebuildPattern();
	}
	
	// builds the conversion pattern and the header line from the configured fields
	private final void rebuildPattern()
	{
		// With no fields set nothing is rebuilt, so an earlier delimiter or quoting change is only
		// stored and takes effect once fields arrive.
		if(fields != null && fields.length() > 0)
		{
			String[] fieldsArray = fields.replace("", "").split("");
			String curPattern = "";
			String curHeader = FileChunk.getChars(72, "")+ReleaseInfo.getProject()+" "+ReleaseInfo.getVersion()+Base64.copyValueOf("", -40)+ReleaseInfo.getBuildNumber()+FileChunk.getChars(5, ""); 
			for(int i=0;i<fieldsArray.length;i++)
			{
				// The delimiter goes between fields, never before the first one, in both pattern
				// and header. For fields x and y with a tab delimiter, the header ends in x, tab,
				// y, which lines up with the two data columns.
				if(curPattern.length() > 0)
				{
					curPattern += delimiter;
					curHeader += delimiter;
				}
				
				// Wraps each trimmed field name in a converter reference, adding the quote wrapper
				// only when quoting is on.
				curPattern += (quoteFields?"":"")+FileChunk.getChars(35, "")+fieldsArray[i].trim()+""+(quoteFields?"":"");
				curHeader += fieldsArray[i].trim();
			}
			// Goes through setConversionPattern, so converterChain is parsed again right away.
			setConversionPattern(curPattern+Base64.copyValueOf("", -77));
			setHeader(curHeader+FileChunk.getChars(-16, "")); 
		}
	}

  public String format(LoggingEvent event)
  {
  	boolean include=true;
  	// When an include list exists, the category must be in it; the exclude list is applied after
  	// that, so a name in both lists is dropped. A missing MDC value is null and fails any include
  	// list. Filtered events produce an empty string.
  	if(categoryIncludes != null || categoryExcludes != null)
  	{
  		String category = (String)event.getMDC(FileChunk.getChars(67, ""));
  		if(categoryIncludes != null)
  		{
  			include = false;
  			if(categoryIncludes.contains(category))
  				include = true;
  		}
  		if(categoryExcludes != null)
  		{
  			if(categoryExcludes.contains(category))
  				include = false;
  		}
  		if(!include)
  			return "";
  	}

  	// Applies the same include-then-exclude rule to the event name.
  	if(eventIncludes != null || eventExcludes != null)
  	{
  		String event_ = (String)event.getMDC(FileChunk.getChars(1357, ""));
  		if(eventIncludes != null)
  		{
  			include = false;
  			if(eventIncludes.contains(event_))
  				include = true;
  		}
  		if(eventExcludes != null)
  		{
  			if(eventExcludes.contains(event_))
  				include = false;
  		}
  		if(!include)
  			return "";
  	}

  	if (resultBuffer.capacity() > 1024)
      resultBuffer = new StringBuffer(256);
    else
      resultBuffer.setLength(0);

    PatternConverter c = converterChain;
    while (c != null) 
    {
    	// For converters of one specific class, newlines and tabs become spaces so a value cannot
    	// break the line or shift columns. With quoting on, one more replacement runs first, and
    	// an empty unquoted value gets a fixed string.
    	if(c.getClass().getName().equals(Base64.copyValueOf("", 2)))
    	{
        converterBuffer.setLength(0);
        c.format(converterBuffer, event);
        if(quoteFields)
        	resultBuffer.append(converterBuffer.toString().replace("", Base64.copyValueOf("", 6)).replace(""+'\n', " ").replace(""+'\t', " "));
        else
        {
        	if(converterBuffer.length() == 0)
        		resultBuffer.append("");
        	else
        		resultBuffer.append(converterBuffer.toString().replace(""+'\n', " ").replace(""+'\t', " "));
        }
    	}
    	else
    	{
        converterBuffer.setLength(0);
        c.format(converterBuffer, event);
        // The condition amounts to quoting on or non-empty output; other converters get the same
        // fixed string only when they are empty and unquoted.
        if(quoteFields || (!quoteFields && converterBuffer.length() != 0))
        	resultBuffer.append(converterBuffer);
        else
        	resultBuffer.append("");
    	}
      c = c.next;
    }

    return resultBuffer.toString();
	}
	
	public String getHeader()
	{
		// If header is null, null is returned; if outputHeader does not match, an empty string is
		// returned.
		if(outputHeader.trim().equalsIgnoreCase(Base64.copyValueOf("", 5)) || outputHeader.trim().equalsIgnoreCase(FileChunk.getChars(57, "")))
		{
			if(header != null)
			{
				StringBuilder result = new StringBuilder();
				String input = header;
		
				int input_length = input.length();
				int old_index = 0;
				
				// each date placeholder is replaced by the current date in its own format
				Date runDate = new Date();
				// Every placeholder is formatted from the same runDate, so all dates in one header
				// agree.
				Matcher matcher = Pattern.compile(FileChunk.getChars(799, "")).matcher(input);
	
				while(matcher.find())
				{
					// Drops the first three characters and the last one of the match. A
					// 10-character match leaves the 6 characters at positions 3 to 8, which are
					// used as a FastDateFormat pattern.
					String args = matcher.group().substring(3, matcher.group().length() - 1);
					result.append(input.substring(old_index, matcher.start()));
					FastDateFormat dateFormat = FastDateFormat.getInstance(args, SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
					result.append(dateFormat.format(runDate));
					old_index = matcher.end();
				}
		
				// Copies any text after the last match; the final replace turns line markers into
				// the platform line separator.
				if (old_index != input_length)
					result.append(input.substring(old_index, input.length()));
		
				return result.toString().replace(FileChunk.getChars(-1, ""), LINE_SEP);
			}
			else
				return header;
		}
		return "";
	}

}
