/* Replacement, written for this project, of the com.f1j spreadsheet engine API: engine constants. */
package com.f1j.ss;

/**
 * Paper sizes: the BIFF paper codes (as in HSSFPrintSetup).
 */
public interface Constants
{
	short kPaperLetter = 1;
	short kPaperTabloid = 3;
	short kPaperLegal = 5;
	short kPaperStatement = 6;
	short kPaperExecutive = 7;
	short kPaperA3 = 8;
	short kPaperA4 = 9;
	short kPaperA5 = 11;
	short kPaperB4 = 12;
	short kPaperB5 = 13;
	short kPaperFolio = 14;
	short kPaperEnv10 = 20;
	short kPaperEnvDL = 27;
	short kPaperEnvC5 = 28;
	short kPaperEnvB5 = 34;
	short kPaperEnvMonarch = 37;
}
