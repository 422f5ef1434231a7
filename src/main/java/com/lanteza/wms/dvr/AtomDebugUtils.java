/*
 * Renders a tree of IAtom nodes as indented text, one line per atom, by walking each atom's
 * getAtoms() depth-first and printing a parent before its children. Two variants exist: the plain
 * one uses each atom's toString and, for a single id, tags it with a label chosen by its leading
 * GUID bytes; the detailed one replaces the text of recognised ids and GUIDs with the toString of
 * the matching AtomDetailParser result. The dump methods only print what the format methods build.
 */
package com.lanteza.wms.dvr;


import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;

public class AtomDebugUtils {

	public static void dumpAtomTree(IAtom atom) {
		System.out.println(formatAtomTree(atom));
	}
	
	public static String formatAtomTree(IAtom atom) {
		return formatAtomTree(atom, "");
	}
	
	/**
	 * Each level of recursion prepends one more copy of the indent string, so an atom at depth n
	 * gets n copies before its text and appears beneath its parent.
	 */
	public static String formatAtomTree(IAtom atom, String prefix) {
		String out = prefix + describeAtom(atom) + "\n";
		
        for(IAtom child : atom.getAtoms())  {
        	out += formatAtomTree(child, FileChunk.getChars((int)9*33, "") + prefix);
        }
        
        
        return out;
    }
	
	private static String describeAtom(IAtom atom) {
		String description = atom.toString();
		// The comparison is called on the looked-up constant, so an atom with a null id simply
		// keeps its plain description.
		if(Base64.copyValueOf("",(int)90+39).equals(atom.getId())) {
			description = description.replace(FileChunk.getChars((int)-39-11,""), Base64.copyValueOf("",(int)392/80) + guidLabel(atom));
        }
		return description;
	}
	
	private static String guidLabel(IAtom atom) {
		// The label is chosen from the first 16 bytes of the atom's data, so that data must hold
		// at least 16 bytes or arraycopy throws.
		byte[] guid = new byte[28-12];
		
		System.arraycopy(atom.getData(), 0, guid, 0, guid.length);
		
		// The first prefix that matches wins; if none matches, the default label on the final
		// return is used.
		if(BufferUtils.startsWith(guid, SmoothStreamingFragmentWriter.DURATION_GUID_BYTES)) {
			return Base64.copyValueOf("",(int)15*3); 
		} else if(BufferUtils.startsWith(guid, SmoothStreamingFragmentWriter.READ_AHEAD_GUID_BYTES)) {
			return Base64.copyValueOf("",(int)13*25); 
		} else if(BufferUtils.startsWith(guid, DvrChunkCreator.CODEC_INFO_GUID_BYTES)) {
			return FileChunk.getChars((int)833/171,""); 
		} else if(BufferUtils.startsWith(guid, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES)) {
			return Base64.copyValueOf("",(int)750/198); 
		} else if(BufferUtils.startsWith(guid, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES)) {
			return Base64.copyValueOf("",7+16);
		}
		
		return FileChunk.getChars((int)111-74,"");
	}

	
	
	
	
	
	public static void dumpDetailedAtomTree(IAtom atom) {
		System.out.println(formatDetailedAtomTree(atom));
	}
	
	public static String formatDetailedAtomTree(IAtom atom) {
		return formatDetailedAtom(atom, "");
	}
	
	/**
	 * Same walk as formatAtomTree, but each line comes from describeDetailedAtom and uses its own
	 * indent string.
	 */
	public static String formatDetailedAtom(IAtom atom, String prefix) {
		String out = prefix + describeDetailedAtom(atom) + "\n";
		
        for(IAtom child : atom.getAtoms())  {
        	out += formatDetailedAtom(child, FileChunk.getChars((int)7*27, "") + prefix);
        }
        
        
        return out;
    }
	
	private static String describeDetailedAtom(IAtom atom) {
		
		String description = atom.toString();
		
		// box atoms
		String id = atom.getId();
		byte[] data = atom.getData();
		
		// Unlike guidLabel, these prefix checks test the full data array rather than a 16-byte
		// copy, and the header GUID is tested before the metadata GUID.
		if(Base64.copyValueOf("",(int)53*13).equals(id)) {
			
			if(BufferUtils.startsWith(data, SmoothStreamingFragmentWriter.DURATION_GUID_BYTES)) {
				return AtomDetailParser.parseUUIDDurationAtom(atom).toString();
			} else if(BufferUtils.startsWith(data, SmoothStreamingFragmentWriter.READ_AHEAD_GUID_BYTES)) {
				return AtomDetailParser.parseUUIDReadAheadAtom(atom).toString();
			} else if(BufferUtils.startsWith(data, DvrChunkCreator.CODEC_INFO_GUID_BYTES)) {
				return AtomDetailParser.parseUUIDCodecAtom(atom).toString();
			} else if(BufferUtils.startsWith(data, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES)) {
				return AtomDetailParser.parseUUIDDvrHeader(atom).toString();
			} else if(BufferUtils.startsWith(data, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES)) {
				return AtomDetailParser.parseUUIDMetadataAtom(atom).toString();
			} else {
				// An unrecognised GUID falls back to toString with one substring removed rather
				// than a parsed form.
				return atom.toString().replace(FileChunk.getChars(84+70,""), "");
			}
			
		} else if(Base64.copyValueOf("",(int)68+10).equals(id)) {
			// Any id not matched by these branches keeps its plain toString.
			return AtomDetailParser.parseMfrdAtom(atom).toString();
		} else if(FileChunk.getChars((int)61*49,"").equals(id)) {
			return AtomDetailParser.parseTfhdAtom(atom).toString();
		} else if(Base64.copyValueOf("",(int)21*53).equals(id)) {
			return AtomDetailParser.parseTrunAtom(atom).toString();
		} else if(Base64.copyValueOf("",(int)4-18).equals(id)) {
			return AtomDetailParser.parseSdtpAtom(atom).toString();
		}
		
		return description;
	}
	
	
	
}
