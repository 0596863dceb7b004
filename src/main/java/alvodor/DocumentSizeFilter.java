/*
 * Filters text before it enters a Swing PlainDocument. With a regex pattern, each inserted string
 * must match it whole or nothing is inserted and a beep sounds. Without a pattern, filterMode
 * picks the rule. Mode 1 upper-cases and truncates to the remaining room. Every other mode rejects
 * the insertion outright if it would exceed maxLength, and otherwise keeps, drops or replaces
 * characters one by one.
 */
package alvodor;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class DocumentSizeFilter
		extends PlainDocument
	{
		/**
		 * Upper bound on the document's total character count; the pattern constructor leaves it
		 * at 0, and the pattern path never reads it.
		 */
		private int maxLength;
		private int filterMode; 	// 0:no filter, 1:Uppercase-Must, 2:number only, 3:hexadecimal_number only
		private String pattern; 	// regular expression the inserted text must match
		
		public DocumentSizeFilter(int maxChars, int mode) {
			super();
			maxLength = maxChars;
			filterMode = mode;
			pattern = null;
		}

		/**
		 * Selects regex filtering: insertString then tests only the inserted string and ignores
		 * both maxLength and filterMode.
		 */
		public DocumentSizeFilter(String pattern) {
			super();
			filterMode = 0;
			this.pattern = pattern;	
		}

		public void insertString(int offset, String str, AttributeSet attr)
			throws BadLocationException		{

			int nLength;
			// next insert position; skipped characters do not advance it
			int pos = offset;
			String strNew=str;
		
			if (pattern == null)
			{
				if (filterMode == 1)
				{
					// Truncates rather than rejects: with maxLength 8, length 6 and a paste of
					// "abcde", nLength = min(5, 2) = 2, so "AB" is inserted at offset and
					// offset+1.
					if (getLength() < maxLength)
					{		
						nLength = Math.min(str.length(), maxLength - getLength());	
						String uString = str.toUpperCase();
						for(int j=0; j<nLength; j++)
						{
							super.insertString(offset+j, new String(uString.substring(j, j+1)), attr);
						}	
					}
				}			
				else 
				{	
					// The raw text must fit whole, and this is checked before filtering, so
					// characters dropped later still count. Example: maxLength 4, length 3, paste
					// "12" gives 5 > 4, so nothing is inserted and no beep sounds.
					if ((getLength() + str.length()) <= maxLength)
					{			
						switch (filterMode){			
							case 0:	// no filter
								super.insertString(offset, new String(str), attr);
								break;
							case 1:	// upper case only
								String upper = str.toUpperCase().trim();
								super.insertString(offset, new String(upper), attr);
								break;
							case 2:	// digits only
								String strDecimal = "0123456789";
								// Kept characters stay contiguous: typing "1a2" at offset 0 stores
								// "12" at positions 0 and 1.
								for(int i=0; i<strNew.length();i++)			{						
									if(strDecimal.contains(strNew.substring(i, i+1)) )
										super.insertString(pos++, new String(strNew.substring(i, i+1)), attr);
									else
										super.insertString(pos, new String(""), attr);
								}
								break;		
							case 3:	// hexadecimal digits only
								String strHexaDecimal = "0123456789abcdefABCDEF";
								for(int i=0; i<strNew.length();i++)			{						
									if(strHexaDecimal.contains(strNew.substring(i, i+1)) )
										super.insertString(pos++, new String(strNew.substring(i, i+1)), attr);
									else
										super.insertString(pos, new String(""), attr);
								}
								break;		
							case 4:	// digits and commas only
								String strIP = "0123456789,";
								for(int i=0; i<strNew.length();i++)			{						
									if(strIP.contains(strNew.substring(i, i+1)) )
										super.insertString(pos++, new String(strNew.substring(i, i+1)), attr);
									else
										super.insertString(pos, new String(""), attr);
								}
								break;		
							case 5:	// drops characters not allowed in file names
								// Unlike the other cases, this string lists the rejected
								// characters; everything else is kept.
								String strFile = "/#? \\:\"%";
								for(int i=0; i<strNew.length(); i++)			{						
									if(strFile.contains(strNew.substring(i, i+1)) )   {
										super.insertString(pos, new String(""), attr);									
									}
									else  {
										super.insertString(pos++, new String(strNew.substring(i, i+1)), attr);							
									}
								}
								break;		
							case 6:	// letters only, stored upper case
								String strAlphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
								for(int i=0; i<strNew.length();i++)			{						
									if(strAlphabet.contains(strNew.substring(i, i+1)) )
										super.insertString(pos++, new String(strNew.substring(i, i+1)).toUpperCase(), attr);
									else
										super.insertString(pos, new String(""), attr);
								}
								break;
							case 7:	// DOS name characters, stored upper case
								// Input is upper-cased before the check, so lower-case letters
								// pass and are stored as capitals, e.g. "a-b" becomes "A-B".
								strAlphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-()?+:/,. ";
								String upStr = str.toUpperCase();
								for(int i=0; i<upStr.length();i++)			{
									if(strAlphabet.contains(upStr.substring(i, i+1)) )
										super.insertString(pos++, new String(upStr.substring(i, i+1)), attr);
									else
										super.insertString(pos, new String(""), attr);
								}
								break;
							case 8:
								// non-ASCII characters are replaced by '?'
								for(int i=0; i<strNew.length();i++)			{
									char ch;
									
									if (!((ch=strNew.charAt(i)) >= 0 && ch <= 127)) 
										super.insertString(offset+i, new String("?"), attr);
									else
										super.insertString(offset+i, new String(strNew.substring(i, i+1)), attr);
								}
								break;						
							default:
								// Mode numbers outside 0 to 8 insert nothing and only beep.
								Toolkit.getDefaultToolkit().beep();
								break;
							}	
						}		
					}	
			} 
			else 
			{
				// String.matches requires the whole string to match, so each insertion is tested
				// on its own, including a single typed character, never the resulting document
				// text.
				if (str.matches(pattern)) 
					super.insertString(offset, new String(str), attr);
				else 
					Toolkit.getDefaultToolkit().beep();				
			}
		}
	}
