/*
 * Wraps an image view so the user can paint, erase, fill or place a four-corner polygon on a
 * loaded image, sending each edit to a CB_ImagePainter object and drawing live previews on the
 * view itself. Touches arrive from the base class through imageTouched. Freehand points are stored
 * in _drawPoints for the preview in onDraw, while the scaled points go to the painter through
 * touchedImage. The rectangle tool keeps four corners in _rectangleToolPoints until _commitChanges
 * turns them into a filled polygon and decommitChanges drops them. No painting touch is handled
 * until setPaintColor has been called at least once, and an attached listener can veto a tool when
 * a gesture starts.
 */
package com.gartaro;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Vector;

/**
 * Most state lives in _painter, and the getters and setters below read from it and write to it
 * directly. Only the previews, the rectangle corners and the change and veto flags are kept here.
 */
public class CBImagePainter extends CBImageView
{
  
  /**
   * When true, dragging a rectangle corner can also snap to the painter's closest line point
   * within 40 units, after the axis-alignment snaps have been tried.
   */
  private boolean                                              _rectSnapToEnabled     = false;

  /**
   * Tool ids are compared against getToolMode(), which reads the painter's mode, and they are
   * passed unchanged to the listener callbacks.
   */
  public static final int                                      PAINT_TOOL_FILL        = 0;
  public static final int                                      PAINT_TOOL_PAINT       = 1;
  public static final int                                      PAINT_TOOL_ERASER      = 2;
  public static final int                                      PAINT_TOOL_RECTANGLE   = 3;
  /**
   * Both flags are set when a listener is attached; a result of 0 from enableWithLicenseKey counts
   * as licensed.
   */
  boolean                                                      _hasCheckedLicense;
  boolean                                                      _isLicensed;

  CB_ImagePainter                                              _painter;
  CBImagePainterListener                                       _listener;

  /**
   * Holds either zero or four corners in scaled image coordinates, ordered top-left, top-right,
   * bottom-right, bottom-left by _generateRectangle; onDraw, commit and dragging act only when the
   * size is exactly four.
   */
  Vector<Point>                                                _rectangleToolPoints;


  private Paint                                                _paintPreview;
  /**
   * Holds the points of the current stroke in view coordinates, used only for the on-screen
   * preview; the list is cleared on finger up, on cancel and on an out-of-range touch.
   */
  private Vector<DrawPoint>                                    _drawPoints;
  /**
   * Step codes passed as the third argument of _painter.touchedImage.
   */
  private static final int                                     TOUCH_STEP_BEGAN       = 0;
  private static final int                                     TOUCH_STEP_MOVED       = 1;
  private static final int                                     TOUCH_STEP_ENDED       = 2;
  private static final int                                     TOUCH_STEP_CANCELLED   = 3;

  /**
   * Cleared by every successful load and set when the painter reports a change or when a colour is
   * applied to existing paint.
   */
  private boolean                                              _hasMadeChangesToImage;
  /**
   * Until setPaintColor runs, imageTouched returns false for every touch.
   */
  private boolean                                              _hasSetColor           = false;
  /**
   * Holds the tool id the listener refused at the start of a gesture, or -1 when no tool was
   * refused.
   */
  int                                                          _canceledTool          = -1;
  /**
   * Index 0 to 3 of the corner being dragged, or -1 when a touch did not grab a corner.
   */
  int                                                          _rectangleDraggingIndex = -1;

  public interface CBImagePainterListener
  {
    void onHistoryChanged();

    void onStartedTool(int toolID);

    void onFinishedTool(int toolID);

    /**
     * Consulted only for the first step of a gesture; returning false drops every later step while
     * the tool mode is unchanged.
     */
    boolean shouldStartTool(int toolID);
    
    /**
     * Read once, inside setCBImagePainterListener.
     */
    String getCBLicenseKey();
  }

  /*! ===========================================================================
   @abstract   Constructors for CBImagePainter
   ============================================================================ */

  public CBImagePainter(Context context)
  {
    super(context);
    init();
  }

  public CBImagePainter(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    init();
  }

  public CBImagePainter(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    init();
  }

  @Override
  protected void finalize()
  {
	  // Logs before handing finalization to the superclass; any throwable from the superclass is
	  // only printed.
	  Log.d("MEMORY", "Destroying CBImagePainter.java");
	 
		try {
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
  }

  /*! ===========================================================================
   @abstract		Called by the constructors.
   @discussion	The init method creates the CB_ImagePainter object
   ============================================================================ */

  private void init()
  {
    // In a layout editor preview no painter or lists are created, so the view only shows a grey
    // background there.
    if (isInEditMode())
    {
      this.setBackgroundColor(Color.GRAY);
      return;
    }
    _painter = new CB_ImagePainter();
    _canceledTool = -1;
    _paintPreview = new Paint();

    _drawPoints = new Vector<DrawPoint>();
    _rectangleToolPoints = new Vector<Point>();
  }

  @Override
  public void release()
  {
    // After this call the painter, the listener, the preview paint and both point lists are null,
    // so any later call that uses them throws a NullPointerException.
    super.release();

    _painter = null;
    _listener = null;
    _paintPreview = null;

    _drawPoints = null;
    _rectangleToolPoints = null;
  }
  
  public void setCBImagePainterListener(CBImagePainterListener listener)
  {
    _listener = listener;
    // The listener must be non-null here, because its license key is read directly; a return code
    // other than 0 is passed to showLicenseError.
    int result = _painter.enableWithLicenseKey(this.getContext(), listener.getCBLicenseKey());
    _isLicensed = (result == 0);
    if (!_isLicensed)
      CBImageUtilities.showLicenseError(result);
    
    _hasCheckedLicense = true;
  }

  public void loadPNGAsset( String fileName, boolean ignoreAlpha) throws FileNotFoundException{
    // getAssetFilePath copies the asset into the app's files directory on first use; if the copy
    // failed, the partial file was deleted, so the existence check throws here.
    String filePath = getAssetFilePath( fileName );
    File file = new File( filePath );
    if( !file.exists() )
      throw new FileNotFoundException( "File " + filePath + " not found." );
    _painter.loadPNG( filePath, ignoreAlpha );
    _hasMadeChangesToImage = false;
    // The view size comes from the painter's rendered size, which need not match the PNG's own
    // size.
    _imageWidth = _painter.getRenderedWidth();
    _imageHeight = _painter.getRenderedHeight();
    updateImageView();
  }

  public boolean hasLoadedImage()
  {
    // Answers from the view's drawable, not from the painter.
    return getDrawable() != null;
  }

  public boolean rectSnapToEnabled()
  {
    return _rectSnapToEnabled;
  }

  public void setRectSnapToEnabled(boolean rectSnapToEnabled)
  {
    _rectSnapToEnabled = rectSnapToEnabled;
  }

  @Override
  protected void loadBitmapData(byte[] byteData, int orientation, int[] outSize)
  {
    // outSize carries the source width and height in and the painter's rendered width and height
    // out, so the caller sees the size the painter actually produced.
    _painter.loadImage(byteData, outSize[0], outSize[1], orientation);
    outSize[0] = _painter.getRenderedWidth();
    outSize[1] = _painter.getRenderedHeight();
    _hasMadeChangesToImage = false;
  }

  @Override
  protected void loadCompressedImage(byte[] byteData, int byteCount, int[] outSize)
  {
    // The painter keeps its own copy of the compressed bytes, while the view shows Android's
    // decoded bitmap straight away; outSize is then overwritten with the rendered size.
    _painter.loadCompressedImage(byteData, byteCount);
    Bitmap bMap = BitmapFactory.decodeByteArray(byteData, 0, byteData.length);

    setImageBitmap(bMap);
    _hasMadeChangesToImage = false;
    outSize[0] = _painter.getRenderedWidth();
    outSize[1] = _painter.getRenderedHeight();
  }
  
  @Deprecated
  public void saveToDirectory(String path)
  {
    Log.d(this.getClass().getSimpleName(), "Saving project to directory " + path);
    _painter.saveToDirectory(path);
  }

  public void saveProjectToDirectory( String directory ){
    Log.d(this.getClass().getSimpleName(), "Saving project to directory " + directory);
    _painter.saveProjectToDirectory( directory );
  }
  
  @Deprecated
  public boolean loadFromDirectory(String path)
  {
    // Forwards to loadProjectFromDirectory with an empty project id.
    return loadProjectFromDirectory(path, "");
  }
  
  public boolean loadProjectFromDirectory( String directory, String projectID ){
    
    Log.d(this.getClass().getSimpleName(), "Loading project from directory " + directory);
    
    // Only a successful load resets the change flag and the size; on failure the current image and
    // state stay as they were.
    boolean success = _painter.loadProjectFromDirectory( directory, projectID );
    
    if( success ){
      _hasMadeChangesToImage = false;
      _imageWidth = _painter.getRenderedWidth();
      _imageHeight = _painter.getRenderedHeight();
      updateImageView();
    }
    
    return success;
  }

  public void loadAsset( String fileName, boolean merge )
  {
    String path = getAssetFilePath( fileName );
    // The test is for ".png" anywhere in the name, not only at its end; every other name is read
    // as compressed image data straight from the assets.
    if( fileName.contains(".png") )
      _painter.loadPNG(path, merge);
    else
    {
      InputStream is;
      try
      {
        is = this.getContext().getAssets().open(fileName);
        loadCompressedImage(is, 1); //FIXME: merge param
        is.close();
      } catch (IOException e)
      {
        e.printStackTrace();
        // On a read failure the method returns before the size, the change flag or the view are
        // updated.
        return;
      }
    }
    _hasMadeChangesToImage = false;
    _imageWidth = _painter.getRenderedWidth();
    _imageHeight = _painter.getRenderedHeight();
    updateImageView();
  }
  
  private String getAssetFilePath( String fileName )
  {
    // The path is returned whether or not the copy succeeds, so callers must check that the file
    // exists.
    String path = this.getContext().getFilesDir() + "/" + fileName;
    File file = new File( path );
    if( file.exists() )
      return path;
    else
    {
      //Copy file from assets
      AssetManager assetManager = this.getContext().getAssets();
      InputStream in = null;
      OutputStream out = null;
      try {
        in = assetManager.open(fileName);
        File outFile = new File(path);
        if( !outFile.getParentFile().exists() )
          outFile.getParentFile().mkdirs();
        out = new FileOutputStream(path);
        // The asset is copied in chunks of 1024 bytes until read returns -1; missing parent
        // directories are created first.
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
          out.write(buffer, 0, read);
        }
        in.close();
        out.flush();
        out.close();

      } catch ( Exception e) {
        // On a copy failure the partial copy is removed, so the caller's load fails and the next
        // call copies again.
        Log.e("tag", String.valueOf(e));
        new File(path).delete();
      }
    }
    return path;
}


  @Override
  protected ByteBuffer getRenderedImage()
  {
    // A rendered width of 0 means no image, and the result is then null.
    if (getRenderedWidth() != 0)
    {
      // The buffer holds four bytes per pixel, so a 640 by 480 image needs 1,228,800 bytes; the
      // painter fills its backing array in place.
      ByteBuffer pixelData = ByteBuffer.allocate(_imageWidth * _imageHeight * 4);
      byte pBuffer[] = pixelData.array();
      _painter.renderedImage(pBuffer);
      return pixelData;
    }
    return null;
  }

  private void touchedImage(Point point, int touchStep)
  {
    // Touches before any image is shown are ignored.
    if( getDrawable() == null )
      return;
    if (_listener != null)
    {
      // See if the listener will allow us to do this.
      if (touchStep == TOUCH_STEP_BEGAN)
      {
        // A refused start records the tool id, so the moves and end of the same gesture are
        // dropped below.
        if (!_listener.shouldStartTool(getToolMode()))
        {
          _canceledTool = getToolMode();
          return;
        }
        else
        {
          _canceledTool = -1;
        }
      }
      else if ((touchStep != TOUCH_STEP_BEGAN) && (_canceledTool == getToolMode()))
      {
        return;
      }
    }

    // The painter returns true when the step changed the image, and only then are the flag and the
    // history callback fired.
    if (_painter.touchedImage(point.x, point.y, touchStep)) 
    {
      _hasMadeChangesToImage = true;
      if (_listener != null)
      {
        _listener.onHistoryChanged();
      }
    }
  }

  public boolean canAppendNewLayer(){
    // Compares against the fixed limit of 6 from maxLayerCount.
    return numLayers() < maxLayerCount();
  }
  public boolean appendNewLayer()
  {
    if (getRenderedWidth() == 0)
      return false;
    
    // Uncommitted changes, including any rectangle corners, are discarded even when the layer
    // limit then prevents the append.
    decommitChanges();
    
    if( canAppendNewLayer() )
      return _painter.appendNewLayer();
    else
      return false;
  }

  public boolean removeLayerAtIndex(int layerIndex)
  {
    if (getRenderedWidth() == 0)
      return false;
    
    decommitChanges();
    
    boolean success = _painter.removeLayerAtIndex(layerIndex);
    if( success )
      updateImageView();
    return success;
  }

  public boolean clearMaskAtIndex(int layerIndex){
    return clearMaskAtIndex(layerIndex, true);
  }

  public boolean clearMaskAtIndex(int layerIndex, boolean update )
  {
    if (getRenderedWidth() == 0)
      return false;
    
    // Discards without redrawing, so callers can clear several masks with update set to false and
    // then call refreshImageView once.
    decommitChanges(false);

    boolean success = _painter.clearMaskAtIndex(layerIndex);
    if( success && update )
    updateImageView();
    return success;
  }
  
  public void refreshImageView(){
    updateImageView();
  }

  public boolean hasMadeChangesInMaskAtIndex(int layerIndex)
  {
    return _painter.hasMadeChangesInMaskAtIndex(layerIndex);
  }
  
  public boolean isMaskUtilized( int index ){
    return _painter.isMaskUtilized(index);
  }

  public void stepBackward()
  {
    // The listener is notified and the view refreshed whether or not there was a step to undo.
    _painter.stepBackward();

    if (_listener != null)
    {
      _listener.onHistoryChanged();
    }
    updateImageView();
  }

  // Tool Settings
  public int getToolMode()
  {
    return _painter.toolMode(); 
  }

  public void setToolMode(int toolMode)
  {
    _painter.setToolMode(toolMode);
  }

  public int getPaintColor()
  {
    return _painter.paintColor();
  }

  public void setPaintColor(int paintColor)
  {
    setPaintColor(paintColor, false);
  }

  public void setPaintColor(int color, boolean setAll)
  {
    // With setAll and existing paint in the top layer, the existing paint is recoloured and the
    // image marked changed; otherwise the colour applies only to later strokes.
    if (setAll && _painter.hasMadeChangesInTopLayer()) 
    {
      _hasMadeChangesToImage = true;
      _painter.setPaintColor(color, true);
      updateImageView();
    }
    else
    {
      _painter.setPaintColor(color, false);
    }
    // Setting any colour enables touch handling in imageTouched.
    _hasSetColor = true;
  }

  public boolean autoBrushSizeEnabled()
  {
    return _painter.autoBrushSizeEnabled();
  }

  public void setAutoBrushSizeEnabled(boolean autoBrushSizeEnabled)
  {
    _painter.setAutoBrushSizeEnabled(autoBrushSizeEnabled);
  }

  public boolean brushTapFillEnabled()
  {
    return _painter.brushTapFillEnabled();
  }

  public void setBrushTapFillEnabled(boolean brushTapFillEnabled)
  {
    _painter.setBrushTapFillEnabled(brushTapFillEnabled);
  }

  public boolean smartBrushEnabled()
  {
    return _painter.smartBrushEnabled();
  }

  public void setSmartBrushEnabled(boolean smartBrushEnabled)
  {
    _painter.setSmartBrushEnabled(smartBrushEnabled);
  }

  public int getBrushSize()
  {
    return _painter.brushSize();
  }

  public void setBrushSize(int brushSize)
  {
    // Sizes outside 5 to 40 are ignored without notice; for example 4 or 41 leave the current size
    // in place.
    if (brushSize < getMinBrushSize() || brushSize > getMaxBrushSize())
    {
      return;
    }
    _painter.setBrushSize(brushSize);
  }

  public int maxHistorySize()
  {
    return _painter.maxHistorySize();
  }

  public void setMaxHistorySize(int steps)
  {
    _painter.setMaxHistorySize(steps);
  }

  // Undo/Redo
  
  public boolean canStepBackward()
  {
    return _painter.canStepBackward();
  }

  public boolean hasMadeChanges()
  {
    return _hasMadeChangesToImage;
  }

  public boolean hasChangesToCommit()
  {
    return _painter.hasChangesToCommit();
  }

  public void clearHistory()
  {
    _painter.clearHistory();
  }
  
  public void commitChanges()
  {
    _commitChanges();
  }
  
  public void commitChanges(final Runnable afterCommit ){
    // new Handler() binds to the calling thread's Looper, so this must be called on a thread that
    // has one, such as the UI thread.
    Handler handler = new Handler();
    // The commit runs 100 ms later on that thread, and afterCommit, if not null, runs only after
    // it.
    handler.postDelayed( new Runnable(){
      @Override
      public void run()
      {
        _commitChanges();
        if( afterCommit != null )
          afterCommit.run();
      }
      
    }, 100);
  }

  private void _commitChanges()
  {
    // With no rendered image nothing is committed and no listener is called.
    if (getRenderedWidth() == 0)
      return;

    if (_rectangleToolPoints.size() == 4)
    {
      // Padding is subtracted from each corner before the points go to the painter.
      int padLeft = -this.getPaddingLeft();
      int padTop = -this.getPaddingTop();

      // Closed polygon: the first corner is repeated at the end
      int [] points = new int[2 + _rectangleToolPoints.size() * 2];
      for (int j = 0; j < _rectangleToolPoints.size(); j++)
      {
        points[j * 2] = (_rectangleToolPoints.elementAt(j).x + padLeft);
        points[j * 2 + 1] = (_rectangleToolPoints.elementAt(j).y + padTop);
      }
      points[points.length - 2] = (_rectangleToolPoints.elementAt(0).x + padLeft);
      points[points.length - 1] = (_rectangleToolPoints.elementAt(0).y + padTop);
      
      _painter.drawFilledPolygon(points);
      // Clearing the corners ends the rectangle tool, so onDraw stops showing the overlay.
      _rectangleToolPoints.clear();
      if (_listener != null)
        _listener.onFinishedTool(PAINT_TOOL_RECTANGLE);
    }

    // The painter commit, the history callback and the refresh run even when there was no
    // rectangle to draw.
    _painter.commitChanges();
    if (_listener != null)
    {
      _listener.onHistoryChanged();
    }
    updateImageView();
  }

  public void decommitChanges()
  {
    decommitChanges(true);
  }
  public void decommitChanges(boolean update)
  {
    if (getRenderedWidth() == 0)
      return;

    // Rectangle corners are dropped without drawing and without onFinishedTool.
    _rectangleToolPoints.clear();
    _painter.decommitChanges();
    if( update )
    updateImageView();
  }

  public int numLayers()
  {
    return _painter.numLayers();
  }

  public int editLayerIndex()
  {
    return _painter.editLayerIndex();
  }

  public void setEditLayerIndex(int layerIndex)
  {
    _painter.setEditLayerIndex(layerIndex);
  }

  /*! ===========================================================================
   @abstract		The getPaintColorAtIndex method
   @discussion	Returns the paint color of the layer at the given index.
   ============================================================================ */

  public int getPaintColorAtIndex(int layerIndex)
  {
    return _painter.paintColorAtIndex(layerIndex);
  }

  public CBEnums.Sheen getSheen()
  {
    // The single-layer getters and setters act on the current edit layer, and the setters always
    // refresh the view.
    return getSheenAtIndex(editLayerIndex());
  }

  /*! ===========================================================================
   @abstract	   	The getSheenAtIndex method
   @discussion	Returns the simulated sheen effect of the layer at the given index.
   ============================================================================ */

  public CBEnums.Sheen getSheenAtIndex(int layerIndex)
  {
    // The painter stores the sheen as an int code, and valueByCode maps it back to the enum.
    return CBEnums.Sheen.valueByCode(_painter.getLayerSheen(layerIndex));
  }

  public void setSheen(CBEnums.Sheen sheen)
  {
    setSheenAtIndex(sheen, editLayerIndex(), true);
  }

  public void setSheenAtIndex(CBEnums.Sheen sheen, int layerIndex, boolean update)
  {
    _painter.setLayerSheen(layerIndex, sheen.getCode());
    if( update )
    updateImageView();
  }


  // Layer finish and opacity
  /*! ===========================================================================
   @abstract	   	The getFinishAtIndex method
   @discussion	Returns the simulated finish effect of the layer at the given index.
   ============================================================================ */
  
  public CBEnums.Finish getFinish()
  {
    return getFinishAtIndex(editLayerIndex());
  }

  
  public CBEnums.Finish getFinishAtIndex(int layerIndex)
  {
    return CBEnums.Finish.valueByCode(_painter.getLayerFinish(layerIndex));
  }

  public void setFinish(CBEnums.Finish finish)
  {
    setFinishAtIndex(finish, editLayerIndex(), true);
  }

  public void setFinishAtIndex(CBEnums.Finish finish, int layerIndex, boolean update)
  {
    _painter.setLayerFinish(layerIndex, finish.getCode());
    if( update )
    updateImageView();
  }


  /*! ===========================================================================
   @abstract	   	The getTransparencyAtIndex method
   @discussion	Returns the simulated transparency effect of the layer at the
   given index.
   ============================================================================ */

  public CBEnums.Transparency getTransparency()
  {
    return getTransparencyAtIndex(editLayerIndex());
  }

  public CBEnums.Transparency getTransparencyAtIndex(int layerIndex)
  {
    return CBEnums.Transparency.valueByCode(_painter.getLayerTransparency(layerIndex));
  }

  public void setTransparency(CBEnums.Transparency transparency)
  {
    setTransparencyAtIndex(transparency, editLayerIndex(), true);
  }

  public void setTransparencyAtIndex(CBEnums.Transparency transparency, int layerIndex, boolean update)
  {
    _painter.setLayerTransparency(layerIndex, transparency.getCode());
    if( update )
    updateImageView();
  }

  // Simulated lighting


  /*! ===========================================================================
   @abstract	   	The simulatedLighting property
   @discussion	Set the simulated lighting type for the canvas.
   ============================================================================ */

  public CBEnums.LightingType getSimulatedLighting()
  {
    return CBEnums.LightingType.valueByCode(_painter.getSimulatedLighting());
  }

  public void setSimulatedLighting(CBEnums.LightingType lighting, boolean update)
  {
    _painter.setSimulatedLighting(lighting.getCode());
    if( update )
    updateImageView();

  }

  public Map<String, String> getImageUserData()
  {
    return _painter.getImageUserData();
  }
  
  public void setImageUserData( Map<String,String> data )
  {
    _painter.setImageUserData(data);
  }
  
  public Map<String, String> getLayerUserData(int layerIndex)
  {
    return _painter.getLayerUserData(layerIndex);
  }

  public void setLayerUserData(Map<String, String> layerMeta, int layerIndex)
  {
    _painter.setLayerUserData(layerMeta, layerIndex);
  }
  

  @Override
  protected void outOfRangeTouched(Point point, Point scaledImagePoint, int touchType)
  {
    // Acts only while a stroke preview is in progress; the pending stroke is committed and the
    // preview cleared.
    if (_drawPoints.size() > 0)
    {
      Log.d("Touch", "Out of range, committing");
      _drawPoints.clear();
      commitChanges();
      updateImageView();
    }
  }

  public int getMaxBrushSize()
  {
    return 40;
  }
  
  public int getMinBrushSize()
  {
    return 5;
  }
  
  /**
   * Fixed limit used by canAppendNewLayer.
   */
  public int maxLayerCount(){
    return 6;
  }
  
  @Override
  protected boolean imageTouched(Point point, Point scaledPoint, int touchType)
  {
    // Returning false leaves the touch unhandled until a colour is set and the view is clickable.
    if (!_hasSetColor || !isClickable())
    {
      return false;
    }
    if (getToolMode() == PAINT_TOOL_RECTANGLE)
    {
      // In rectangle mode every touch goes to the corner handler and never reaches touchedImage.
      _handleRectangleTool(touchType, scaledPoint);
      return true;
    }
    
    if (getToolMode() != PAINT_TOOL_FILL) // This is to draw the brush
    {
      // The preview stores the unscaled view point, while the painter gets scaledPoint; the fill
      // tool has no preview.
      DrawPoint p = new DrawPoint();
      p.point = point;
      p.radius = getBrushSize();
      _drawPoints.add(p);
      invalidate();
    }
    
    if (touchType == MotionEvent.ACTION_DOWN) // Initializes the paint tools
    {
      // The preview takes the paint colour, or grey for the eraser; for the fill tool the colour
      // is left unchanged.
      if (getToolMode() == PAINT_TOOL_PAINT) 
        _paintPreview.setColor(_painter.paintColor());
      else if (getToolMode() == PAINT_TOOL_ERASER)
        _paintPreview.setColor(Color.GRAY);
      // onStartedTool fires before the listener is asked through touchedImage whether the tool may
      // start.
      if (_listener != null)
        _listener.onStartedTool(getToolMode());
      // Changes still pending from the previous gesture are committed before a new one begins.
      if (hasChangesToCommit())
      {
        commitChanges();
      }
      touchedImage(scaledPoint, TOUCH_STEP_BEGAN);
      return true;
    }
    else if (touchType == MotionEvent.ACTION_MOVE) // Continuous painting mode
    {
      touchedImage(scaledPoint, TOUCH_STEP_MOVED);
      return true;
    }
    else if (touchType == MotionEvent.ACTION_UP) // On FINGER UP paints the dots
    {
      // The preview is cleared before the final step, so the refreshed image replaces it.
      _drawPoints.removeAllElements();

      touchedImage(scaledPoint, TOUCH_STEP_ENDED);
      updateImageView();
      if (_listener != null)
        _listener.onFinishedTool(getToolMode());
      return true;
    }
    else if (touchType == MotionEvent.ACTION_CANCEL)
    {
      // A cancelled gesture refreshes the view but does not call onFinishedTool.
      touchedImage(scaledPoint, TOUCH_STEP_CANCELLED);
      _drawPoints.clear();
      updateImageView();
      invalidate();
      return true;
    }
    // Other action types are reported as not handled.
    return false;
  }

  public void showRectangle()
  {
    if (getToolMode() != PAINT_TOOL_RECTANGLE)
    {
      setToolMode(PAINT_TOOL_RECTANGLE);
    }
    // The rectangle is centred on the middle of the rendered image, and its corners are appended
    // to the list.
    Point centercoords = new Point(_painter.getRenderedWidth() / 2, _painter.getRenderedHeight() / 2);
    _generateRectangle( centercoords );
    if (_listener != null)
      _listener.onStartedTool(getToolMode());
    invalidate();
  }
  
  
  private void _generateRectangle( Point center ){
  // The box size is half the rendered size scaled by zoom, and left and top are half of that; for
  // an 800 by 600 image at zoom 1.0 centred at (400,300) the corners are (200,150), (600,150),
  // (600,450) and (200,450).
  int width = (int) ( (double)_painter.getRenderedWidth() /2.0 * getZoomScale() );
  int height = (int) ( (double)_painter.getRenderedHeight() /2.0 * getZoomScale() );
  
  int left = width/2;
  int top = height/2;
  
  // Top Left
  _rectangleToolPoints.add(new Point(center.x - left, center.y - top));
  // Top Right
  _rectangleToolPoints.add(new Point(center.x + left, center.y - top));
  // Bottom Right
  _rectangleToolPoints.add(new Point(center.x + left, center.y + top));
  // Bottom Left
  _rectangleToolPoints.add(new Point(center.x - left, center.y + top));
  


  // Boundary checking
  for (int i = 0; i < _rectangleToolPoints.size(); i++)
  {
    // Each corner is clamped to 0 through the rendered width and 0 through the rendered height, so
    // a high zoom gives a box cut off at the image edges.
    _rectangleToolPoints.elementAt(i).x = Math.max(0, _rectangleToolPoints.elementAt(i).x);
    _rectangleToolPoints.elementAt(i).x = Math.min(_painter.getRenderedWidth(), _rectangleToolPoints.elementAt(i).x);
    _rectangleToolPoints.elementAt(i).y = Math.max(0, _rectangleToolPoints.elementAt(i).y);
    _rectangleToolPoints.elementAt(i).y = Math.min(_painter.getRenderedHeight(), _rectangleToolPoints.elementAt(i).y);
  }
  }
  

  private void _handleRectangleTool(int touchType, Point scaledImagePoint)
  {
    if (touchType == MotionEvent.ACTION_DOWN) 
    {
      // Each new touch first releases any corner held by the previous one.
      _rectangleDraggingIndex = -1;
      if (_rectangleToolPoints.size() == 0)
      {
        // The first touch in rectangle mode with no corners creates the default rectangle instead
        // of grabbing a corner.
        showRectangle();
      }
      else if (_rectangleToolPoints.size() == 4)
      {
        double minDist = Integer.MAX_VALUE;
        int closestCornerIndex = -1;
        for (int i = 0; i < _rectangleToolPoints.size(); i++)
        {
          // Find the corner closest to the touch by euclidean distance
          double euclideanDistance = CBImageUtilities.getEuclideanDistance(scaledImagePoint, _rectangleToolPoints.elementAt(i));
          // The first test makes the first corner the initial best, so closestCornerIndex is
          // always set when four corners exist.
          if (minDist == Integer.MAX_VALUE || euclideanDistance < minDist)
          {
            minDist = euclideanDistance;
            closestCornerIndex = i;
          }
        }

        // The grab radius is max(25, 50 / zoom): at zoom 4 it is 25, because 12.5 is below 25, and
        // at zoom 0.5 it is 100.
        if (minDist < Math.max(25.0, 50.0 / getZoomScale()))
        {
          _rectangleDraggingIndex = closestCornerIndex;
        }
        else 
        {
          _rectangleDraggingIndex = -1;
        }
      }
      else
      {
        _rectangleDraggingIndex = -1;
      }
    }
    else if (_rectangleDraggingIndex >= 0)
    {
      if (_rectangleToolPoints.size() == 4)
      {
        Point closestPoint = new Point(-1, -1);
        double closestDist = -1;
        if( _rectSnapToEnabled ){
          // The painter is asked for the closest line point within 40; a negative x in the result
          // is treated as no snap.
          int ret [] = _painter.getClosestLinePoint( scaledImagePoint.x, scaledImagePoint.y, 40 );

          closestPoint = new Point( ret[0], ret[1] );
          closestDist = CBImageUtilities.getEuclideanDistance(scaledImagePoint,closestPoint);
        }
        
        // The neighbours of corner i are (i+3)%4 and (i+1)%4, so dragging corner 0 uses corners 3
        // and 1.
        int lastIndex = ((4 + _rectangleDraggingIndex - 1) % 4);
        int nextIndex = ((_rectangleDraggingIndex + 1) % 4);
        Point lastPoint = new Point();
        // lastPoint is where the dragged corner would keep both edges axis-aligned; for corner 0
        // it takes x from bottom-left and y from top-right, and for corner 1 it takes x from
        // bottom-right and y from top-left.
        lastPoint.x = lastIndex % 2 > 0 ? _rectangleToolPoints.elementAt(lastIndex).x : _rectangleToolPoints.elementAt(nextIndex).x;
        lastPoint.y = lastIndex % 2 > 0 ? _rectangleToolPoints.elementAt(nextIndex).y : _rectangleToolPoints.elementAt(lastIndex).y;

        Point singleXYPoint = new Point(scaledImagePoint.x, scaledImagePoint.y);
        Point singleYXPoint = new Point(scaledImagePoint.x, scaledImagePoint.y);

        // singleXYPoint keeps the touch's y with the aligned x, and singleYXPoint keeps the
        // touch's x with the aligned y.
        singleXYPoint.x = lastPoint.x;
        singleYXPoint.y = lastPoint.y;

        double distXYPoint = CBImageUtilities.getEuclideanDistance(scaledImagePoint, singleXYPoint);
        double distYXPoint = CBImageUtilities.getEuclideanDistance(scaledImagePoint, singleYXPoint);

        double minEuclideanDistance = 20;
        
        //If we are close to a linear snap point, snap point
        if (distXYPoint < minEuclideanDistance)
        {
          scaledImagePoint = singleXYPoint;
        }
        else if (distYXPoint < minEuclideanDistance)
        {
          scaledImagePoint = singleYXPoint;
        }
        else if( closestPoint.x >= 0 && closestDist < 40 ){
          scaledImagePoint = closestPoint;
        }

        _rectangleToolPoints.elementAt(_rectangleDraggingIndex).x = scaledImagePoint.x;
        _rectangleToolPoints.elementAt(_rectangleDraggingIndex).y = scaledImagePoint.y;
      }
      else
      {
        _rectangleDraggingIndex = -1;
      }
    }
    // Redraws after every rectangle touch so the overlay follows the drag.
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);

    // With no rendered image neither overlay is drawn.
    if (getRenderedWidth() == 0)
      return;

    if (_rectangleToolPoints.size() == 4)
    {
      // Corners are converted from image to view coordinates; starting at corner 3 and then
      // visiting 0 to 3 closes the outline.
      float lastPos [] = getUntranslatedCoords(this, _rectangleToolPoints.elementAt(3).x,_rectangleToolPoints.elementAt(3).y, true);
      
      Path path = new Path();

      path.moveTo( lastPos[0], lastPos[1] );
      for(int i = 0; i < _rectangleToolPoints.size(); i++)
      {
        float curPos [] = getUntranslatedCoords(this, _rectangleToolPoints.elementAt(i).x,_rectangleToolPoints.elementAt(i).y, true);

        path.lineTo( curPos[0], curPos[1] );
      }
      _paintPreview.setStrokeWidth( 3.0f );
      _paintPreview.setStyle( Paint.Style.FILL );

      _paintPreview.setColor( getPaintColor() );
      // The fill uses the paint colour at alpha 120, so the image stays visible under it.
      _paintPreview.setAlpha( 120 );
      canvas.drawPath( path, _paintPreview );

      _paintPreview.setAlpha( 255 );
      _paintPreview.setStyle( Paint.Style.STROKE );

      _paintPreview.setColor( Color.RED );
      // The outline is dashed with 10 on and 20 off; the effect is removed right after, so the
      // handles and later strokes are solid.
      _paintPreview.setPathEffect( new DashPathEffect(new float[]{ 10.0f, 20.0f}, 0) );
      canvas.drawPath( path, _paintPreview );
      _paintPreview.setPathEffect(null);

      _paintPreview.setColor( Color.BLUE );
      
      for(int i = 0; i < _rectangleToolPoints.size(); i++)
      {
        float curPos [] = getUntranslatedCoords(this, _rectangleToolPoints.elementAt(i).x,_rectangleToolPoints.elementAt(i).y, true);
        // The handles are drawn with the STROKE style still set, so they appear as outlined
        // circles of radius 20.
        canvas.drawCircle(curPos[0], curPos[1], 20, _paintPreview);
       }
    }
    else if (_drawPoints.size() >= 3)
    {
      if(!this.isZooming())
      {
        //Draw the points to prevent aliasing issues from occuring
        DrawPoint lastPoint = _drawPoints.elementAt(0);
        //Scale the diameter to be image_scale of our brush
        double scaledRadius = (int) (imageScale() * lastPoint.radius);
        // Stroke width is set to the diameter so the joining lines match the circles at each
        // point.
        _paintPreview.setStrokeWidth(2*(float)scaledRadius);
        canvas.drawCircle((float) lastPoint.point.x, (float) lastPoint.point.y, (float)scaledRadius, _paintPreview);
        
        for (int p = 1; p < _drawPoints.size(); p++)
        {
          DrawPoint pointToDraw = _drawPoints.elementAt(p);
          //Scale the diameter to be image_scale of our brush
          scaledRadius = (int) (imageScale() * pointToDraw.radius);
          _paintPreview.setStrokeWidth(2*(float)scaledRadius);

          // Draw a line from the last location to the new location
          canvas.drawLine((float) lastPoint.point.x, (float) lastPoint.point.y, (float)pointToDraw.point.x, (float) pointToDraw.point.y, _paintPreview);

          canvas.drawCircle((float) pointToDraw.point.x, (float) pointToDraw.point.y, (float)scaledRadius, _paintPreview);
          
          //Finally set the last draw point
          lastPoint = pointToDraw;
        }
  
        DrawPoint last = _drawPoints.elementAt(_drawPoints.size()-1);
        scaledRadius = (int) (imageScale() * last.radius);
        
        // Draw the final point
        canvas.drawCircle((float) last.point.x, (float) last.point.y, (float)scaledRadius, _paintPreview);
      }
    }
  }
  
  public static String getThumbnailPath( String directory )
  {
    // The path helpers only append a fixed file name to the directory.
    return directory + "/thumbnail.png";
  }
  public static String getPreviewPath(String directory)
  {
    return directory + "/preview.png";
  }
  public String getProjectID(){
    return _painter.getProjectID();
  }
  public String cloneProject(){
    return _painter.cloneProject();
  }
  
  /**
   * point is in view coordinates and radius in unscaled brush units, which onDraw scales.
   */
  class DrawPoint
  {
    Point point;
    double radius;
  }
  
  @Override
  protected boolean canZoom()
  {
    return true;
  }
}
