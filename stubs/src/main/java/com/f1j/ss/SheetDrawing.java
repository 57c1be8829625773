/* Replacement, written for this project, of the com.f1j spreadsheet engine API: the drawing layer of a sheet (pictures handed on to Apache POI HSSF). */
package com.f1j.ss;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import com.f1j.drawing.Drawing;
import com.f1j.drawing.Format;
import com.f1j.drawing.PlacementFormat;
import com.f1j.drawing.Shape;
import com.f1j.ss.pivot.PivotRange;
import com.f1j.util.F1Exception;

import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Drawing layer of one sheet. Pictures are placed into the HSSF sheet when the book is saved,
 * because a picture of a given size spans the columns and rows by their final widths and heights.
 */
class SheetDrawing implements Drawing, DrawingModel
{
	private final Sheet sheet;
	private final List<Picture> pictures = new ArrayList<Picture>( );

	SheetDrawing( Sheet sheet )
	{
		this.sheet = sheet;
	}

	@Override
	public ShapeAnchor createShapeAnchor( int col1, int row1, int col2, int row2 ) throws F1Exception
	{
		return new CellAnchor( col1, row1, col2, row2 );
	}

	@Override
	public ChartShape addChart( ShapeAnchor anchor ) throws F1Exception
	{
		return Charts.addChart( sheet, (CellAnchor) anchor );
	}

	@Override
	public Object addPivotChart( PivotRange pivot, boolean flag, ShapeAnchor anchor ) throws F1Exception
	{
		return Charts.addPivotChart( sheet, pivot, flag, (CellAnchor) anchor );
	}

	/**
	 * Adds a PNG or JPEG picture; other formats Java can read (GIF, BMP) are converted to PNG.
	 */
	@Override
	public Shape addPicture( byte[] image, ShapeAnchor anchor ) throws F1Exception
	{
		Picture picture;
		if ( image.length > 8 && image[0] == (byte) 0x89 && image[1] == 'P' && image[2] == 'N' && image[3] == 'G' )
		{
			picture = new Picture( image, Workbook.PICTURE_TYPE_PNG, (CellAnchor) anchor );
		}
		else if ( image.length > 2 && image[0] == (byte) 0xFF && image[1] == (byte) 0xD8 )
		{
			picture = new Picture( image, Workbook.PICTURE_TYPE_JPEG, (CellAnchor) anchor );
		}
		else
		{
			picture = new Picture( toPng( image ), Workbook.PICTURE_TYPE_PNG, (CellAnchor) anchor );
		}
		pictures.add( picture );
		return picture;
	}

	private static byte[] toPng( byte[] image ) throws F1Exception
	{
		try
		{
			BufferedImage img = ImageIO.read( new ByteArrayInputStream( image ) );
			if ( img == null )
			{
				throw new F1Exception( "Unsupported image format" );
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream( );
			ImageIO.write( img, "png", out );
			return out.toByteArray( );
		}
		catch ( IOException e )
		{
			throw new F1Exception( "Cannot read the image: " + e.getMessage( ), e );
		}
	}

	/**
	 * Puts the pictures into the HSSF sheet.
	 */
	void placePictures( )
	{
		if ( pictures.isEmpty( ) )
		{
			return;
		}
		HSSFWorkbook workbook = sheet.book.jbook.getWorkbook( );
		HSSFPatriarch patriarch = sheet.hssf.createDrawingPatriarch( );
		for ( Picture p : pictures )
		{
			int index = workbook.addPicture( p.data, p.type );
			patriarch.createPicture( anchor( p ), index );
		}
		pictures.clear( );
	}

	/**
	 * The anchor starts at the anchor cell; with an absolute size (points) it ends where that size
	 * ends, else at the anchor's end cell.
	 */
	private HSSFClientAnchor anchor( Picture p )
	{
		CellAnchor a = p.anchor;
		int col2 = a.col2, row2 = a.row2, dx2 = 0, dy2 = 0;
		if ( !p.format.relative && p.format.width > 0 && p.format.height > 0 )
		{
			float rest = p.format.width;
			col2 = a.col1;
			for ( float w; rest >= ( w = columnWidth( col2 ) ) && col2 < 255; col2++ )
			{
				rest -= w;
			}
			dx2 = Math.min( 1023, Math.round( rest / columnWidth( col2 ) * 1023 ) );
			rest = p.format.height;
			row2 = a.row1;
			for ( float h; rest >= ( h = rowHeight( row2 ) ) && row2 < 65535; row2++ )
			{
				rest -= h;
			}
			dy2 = Math.min( 255, Math.round( rest / rowHeight( row2 ) * 255 ) );
		}
		HSSFClientAnchor anchor = new HSSFClientAnchor( 0, 0, dx2, dy2, (short) a.col1, a.row1, (short) col2, row2 );
		anchor.setAnchorType( a.placement );
		return anchor;
	}

	/** Column width in points: 1/256 character units, 7 pixels a character (Arial 10), 96 dpi. */
	private float columnWidth( int col )
	{
		return sheet.hssf.getColumnWidth( col ) / 256f * 7 * 0.75f;
	}

	private float rowHeight( int row )
	{
		HSSFRow r = sheet.hssf.getRow( row );
		return r != null ? r.getHeightInPoints( ) : sheet.hssf.getDefaultRowHeightInPoints( );
	}

	/** A picture waiting to be placed. */
	private static class Picture implements Shape
	{
		final byte[] data;
		final int type;
		final CellAnchor anchor;
		PictureFormat format = new PictureFormat( );

		Picture( byte[] data, int type, CellAnchor anchor )
		{
			this.data = data;
			this.type = type;
			this.anchor = anchor;
		}

		@Override
		public Format getFormat( )
		{
			return format.copy( );
		}

		@Override
		public void setFormat( Format f )
		{
			format = ( (PictureFormat) f ).copy( );
		}
	}

	/** Size of a picture; width and height in points. */
	private static class PictureFormat implements Format, PlacementFormat
	{
		boolean relative = true;
		boolean lockAspectRatio = true;
		int width;
		int height;

		PictureFormat copy( )
		{
			PictureFormat f = new PictureFormat( );
			f.relative = relative;
			f.lockAspectRatio = lockAspectRatio;
			f.width = width;
			f.height = height;
			return f;
		}

		@Override
		public PlacementFormat placement( )
		{
			return this;
		}

		@Override
		public void setScaleRelativeToOriginalSize( boolean r )
		{
			relative = r;
		}

		/** Kept only: the size is given in full. */
		@Override
		public void setLockAspectRatio( boolean lock )
		{
			lockAspectRatio = lock;
		}

		@Override
		public void setHeight( int h )
		{
			height = h;
		}

		@Override
		public void setWidth( int w )
		{
			width = w;
		}
	}
}
