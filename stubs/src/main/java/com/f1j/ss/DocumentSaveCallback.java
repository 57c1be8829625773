/* Replacement, written for this project, of the com.f1j spreadsheet engine API: the save callback (does nothing). */
package com.f1j.ss;

public class DocumentSaveCallback
{
}
