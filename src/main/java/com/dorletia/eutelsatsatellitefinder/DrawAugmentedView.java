/*
 * Draws an augmented-reality overlay that guides the user toward a satellite's azimuth, elevation
 * and polarisation. Callers store the target angles with setValues, and may also call setNewPola
 * to supply an antenna picture and an offset angle. Each onDraw reads the static accelerometer and
 * magnetic arrays held by CameraPreviewActivity and turns them into the device's current
 * elevation, azimuth and tilt. It then draws either a polarisation dial or a sighting circle with
 * an arrow, a satellite icon and scrolling azimuth and elevation scales. calculAngle and its two
 * helpers give the on-screen direction toward the target, which places the arrow and the icon.
 */
package com.dorletia.eutelsatsatellitefinder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

/**
 * Vue couche de "Réalité augmentée" 
 *
 */
class DrawAugmentedView extends View {

        /**
         * Filled lazily by getResourceId, so the context is queried only on the first lookup.
         */
        private String mPackageName = null;
        private Resources mResources = null;
        /**
         * Resolves a resource id from its type and name through Resources.getIdentifier, which
         * returns 0 when nothing matches. The bitmap field initialisers below call this while the
         * object is still being built. That works because Java runs field initialisers after
         * super(context) has set the context.
         */
        protected int getResourceId(String type, String name) {
        	if (mResources == null) { 
        		mResources = getContext().getResources();
        	}
        	if (mPackageName == null) {
        		mPackageName = getContext().getPackageName();
        	}
            return mResources.getIdentifier(name, type, mPackageName);
        }
        
        private boolean hasPola = true;
        /**
         * Target angles in degrees, written by setValues and read by onDraw and by the two
         * scale-drawing methods.
         */
        private double azimuth, elevation, polarisation;
        /**
         * Roles follow the constructor: paint draws the green target lines, paint5 the red cursors
         * and the red dial tick, and paint2 and paint3 the tall and short scale ticks. paint7 and
         * paint8 draw the short and long dial ticks, and paint4 draws the scale labels.
         */
        Paint paint = new Paint();
        Paint paint2 = new Paint();
        Paint paint3 = new Paint();
        Paint paint4 = new Paint();
        Paint paint5 = new Paint();
        Paint paint6 = new Paint();
        Paint paint7 = new Paint();
        Paint paint8 = new Paint();
        /**
         * isNewPola, antennaBitmap and angleOffset are set together by setNewPola. While isNewPola
         * is true, the dial is enlarged, its background changes, and the antenna picture replaces
         * the device-tilt line.
         */
        private boolean isNewPola = false;
        private Bitmap antennaBitmap = null;
        private double angleOffset = 0;
        /**
         * Satellite icon; drawSatellite centres it on the position it is given.
         */
        final Bitmap sat =
            BitmapFactory.decodeResource(this.getResources(), getResourceId("drawable","kasat"));
        /**
         * Dial backgrounds: the second is used once isNewPola is set, the first before that.
         */
        final Bitmap satellitepolafond =
            BitmapFactory.decodeResource(this.getResources(), getResourceId("drawable","satellitepola"));
        final Bitmap satellitepolafond2 =
                BitmapFactory.decodeResource(this.getResources(), getResourceId("drawable","satellitepola2"));   
        /**
         * Only heightAzimuthBar is read here; drawElevationBar subtracts it so the elevation scale
         * stays above the azimuth bar.
         */
        final int heightAzimuthBar = 110, widthElevationBar = 70, rayonPolarisation = 100;
        /**
         * Each scale draws half this count of ticks, 2 degrees apart, so it spans this many
         * degrees.
         */
        final int NB_DEGREES_ON_SCREEN = 56;
        /**
         * Target rectangle for the dial background. The constructor sizes it from the full
         * display, not from the view.
         */
        Rect dest = new Rect();
        /**
         * Subtracted from the bottom of dest and from the y position of the dial centre, so the
         * two stay aligned.
         */
        int CORRECTION_HEIGHT = 42;
        /**
         * Canvas height times this ratio, minus CORRECTION_HEIGHT, gives the dial centre's y. With
         * a height of 1920 that is about 1195.8 - 42 = 1153.8. The ratio also scales the dial
         * radii: 250 and 200 become about 155.7 and 124.6.
         */
        double RAPPORTHAUTEURLNBIMAGE = 0.6228070175438597;    
        /**
         * Static, so every instance shares it. The first onDraw in the process only clears it and
         * draws nothing.
         */
        static boolean first = true;
        
        public DrawAugmentedView(Context context) {
                super(context);

                // Colours and stroke widths give each paint a fixed role; see the field comment
                // for which drawing uses which paint.
                paint6.setColor(Color.WHITE);
                paint6.setStrokeWidth(3);
                paint7.setColor(Color.WHITE);
                paint7.setStrokeWidth(2);
                paint8.setColor(Color.WHITE);
                paint8.setStrokeWidth(3);
                paint5.setColor(Color.RED);
                paint5.setStrokeWidth(6);
                paint.setColor(Color.GREEN);
                paint.setStrokeWidth(6);
                paint2.setColor(Color.WHITE);
                paint2.setStrokeWidth(5);
                paint3.setColor(Color.WHITE);
                paint3.setStrokeWidth(2);
                paint4.setColor(Color.WHITE);
                paint4.setTextSize(28);
                paint4.setAntiAlias(true);
                
                // The display size is read once here, so dest keeps the size the display had at
                // construction.
                Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
                final int width = display.getWidth(); 
                final int height = display.getHeight(); 
              
                dest = new Rect(0, 0, width, height - CORRECTION_HEIGHT);
                
                // Clears the will-not-draw flag so that the framework calls onDraw for this view.
                setWillNotDraw(false);
        }
        
        /**
         * Definit les valeurs a utiliser a l'affichage
         * @param azimuth azimut du satellite
         * @param elevation elevation du satellite
         * @param polarisation polarisation du satellite
         */
        public void setValues(double azimuth, double elevation, double polarisation){
                // Only stores the values and does not invalidate, so they show up on the next
                // redraw.
                this.azimuth = azimuth;
                this.elevation = elevation;
                this.polarisation = polarisation;
        }
        
        /**
         * Definit les valeurs a utiliser a l'affichage lorsque le satellite ne possede pas de polarisation
         * elle sera initialisée à 0
         * @param azimuth azimut du satellite
         * @param elevation elevation du satellite
         */
        public void setValues(double azimuth, double elevation){
                // With polarisation at 0, the red dial tick lands at 90 - angleOffset, which is
                // straight up when the offset is 0.
                this.hasPola = false;
                this.azimuth = azimuth;
                this.elevation = elevation;
                this.polarisation = 0;
        }
        
        public void setNewPola(String id, double angleOffset) {
        	this.isNewPola = true;
            // The id is lowercased because Android resource file names are lowercase.
            this.antennaBitmap = 
            BitmapFactory.decodeResource(this.getResources(), getResourceId("drawable",id.toLowerCase()));
            this.angleOffset = angleOffset;
        }
        
        /**
         * postRotate with a positive angle turns the image clockwise on screen. createBitmap sizes
         * the result to the rotated bounds, so a 100x100 image at 45 degrees comes out about
         * 142x142. Drawing it into a fixed rectangle therefore shrinks it a little at diagonal
         * angles.
         */
        public static Bitmap RotateBitmap(Bitmap source, double angle) {
            Matrix matrix = new Matrix();
            matrix.postRotate((float)angle);
            return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        }
        
        /**
         * Affichage du module de réalité augmentée
         */
        @Override
        protected void onDraw(Canvas canvas) {
            // Initialisation
            if (!first && CameraPreviewActivity.accelerometerValues != null && CameraPreviewActivity.accelerometerValues.length > 0
                    && CameraPreviewActivity.magneticValues != null && CameraPreviewActivity.magneticValues.length > 0) {
                // This runs only once first is false and both sensor arrays hold data. Otherwise
                // the else branch just clears first, and the frame stays empty.
                float[] calculatedValues = getSensorsCalculatedValues();
                // Elevation and tilt come from the accelerometer alone. The azimuth comes from the
                // orientation angles and is corrected using the elevation.
                double elevationActuelle = calculElevationActuelle(calculatedValues, CameraPreviewActivity.accelerometerValues);
                double azimuthActuel = calculAzimuthActuel(calculatedValues, elevationActuelle);
                double polarisationActuelle = calculPolarisationActuelle(calculatedValues, CameraPreviewActivity.accelerometerValues);
                
                // Calcul des angles
                double[] ab = calculAngle(elevation, elevationActuelle, azimuth, azimuthActuel);
                // ab[0] is a direction in degrees, counted counter-clockwise from the right.
                // Callers add the cosine to x and subtract the sine from y, so 90 points up the
                // screen.
                double angle = ab[0] * Math.PI / 180.0;
                
                // Cercle de visé
                double centerX = canvas.getWidth() / 2;
                // Integer division happens before widening to double, so a 1081-pixel-wide canvas
                // gives a centre of 540.
                double centerY = canvas.getHeight() / 2;
                
                // ab[2] holds the elevation gap already doubled. Azimuth gap 3 and elevation gap 2
                // give sqrt(9 + 16) = 5, which is not below 5, so the orange case is drawn.
                double distance = Math.sqrt(ab[1] * ab[1] + ab[2] * ab[2]);

                // Rendu
                double rayonPolarisationExterieur = RAPPORTHAUTEURLNBIMAGE * (250);
                double rayonPolarisationInterieur = RAPPORTHAUTEURLNBIMAGE * (200);
                // Cadran agrandi pour l'affichage avec l'antenne
                if (isNewPola) {
                        // With isNewPola the radii grow to about 389 and 311, leaving room for the
                        // antenna picture inside the dial.
                        rayonPolarisationExterieur *= 2.5;
                        rayonPolarisationInterieur *= 2.5;
                }
                int degresMesure;
                // Mode polarisation
                if (CameraPreviewActivity.isPolarisationView()) {
                        // A null source rectangle stretches the whole bitmap over dest, whatever
                        // its aspect ratio.
                        canvas.drawBitmap(isNewPola ? satellitepolafond2 : satellitepolafond, null, dest, null);
                        
                        // Point de référence
                        drawCircles(canvas, centerX, canvas.getHeight() * RAPPORTHAUTEURLNBIMAGE - CORRECTION_HEIGHT, rayonPolarisationExterieur, 9, Color.WHITE);
                      
                        // Graduations et ligne (polarisation satellite)
                        degresMesure = (int) (90 + polarisation - this.angleOffset);
                        // The truncated angle is folded back into 0..360 by one wrap. Polarisation
                        // -30 with offset 0 gives 60. Polarisation 300 with offset 0 gives 390,
                        // which becomes 30.
                        if (degresMesure>360) {
                                degresMesure = degresMesure - 360;
                        } else if (degresMesure < 0) {
                                degresMesure = degresMesure + 360;
                        }
                        // Walks every whole degree of the dial, with angles counter-clockwise from
                        // the right, because y subtracts the sine.
                        for (int i = 1; i <= 360; i++){
                            // The matching degree gets the red tick, which runs from just inside
                            // the outer radius to 20 px inside the inner radius. It takes the
                            // place of any white tick at that degree.
                            if ( i == degresMesure){
                                canvas.drawLine(
                                        (float)(centerX + (rayonPolarisationExterieur - 5) * Math.cos(i * Math.PI / 180)),
                                        (float)(canvas.getHeight() * RAPPORTHAUTEURLNBIMAGE - CORRECTION_HEIGHT - ((rayonPolarisationExterieur - 5) * Math.sin(i * Math.PI / 180))),
                                        (float)(centerX + (rayonPolarisationInterieur - 20) * Math.cos(i * Math.PI / 180)),
                                        (float)(canvas.getHeight() * RAPPORTHAUTEURLNBIMAGE - CORRECTION_HEIGHT - ((rayonPolarisationInterieur - 20) * Math.sin(i * Math.PI / 180))),
                                        paint5);

                            } else if(i % 5 == 0) {
                                // Multiples of 45 get long white ticks that reach as deep as the
                                // red one.
                                if (i % 45 == 0) {
                                    canvas.drawLine(
                                    (float)(centerX + (rayonPolarisationExterieur - 5) * Math.cos(i*Math.PI/180)),
                                    (float)(canvas.getHeight() * RAPPORTHAUTEURLNBIMAGE - CORRECTION_HEIGHT - ((rayonPolarisationExterieur - 5) * Math.sin(i*Math.PI/180))),
                                    (float)(centerX + (rayonPolarisationInterieur - 20) * Math.cos(i*Math.PI/180)),
                                    (float)(canvas.getHeight() * RAPPORTHAUTEURLNBIMAGE - CORRECTION_HEIGHT - ((rayonPolarisationInterieur - 20) * Math.sin(i*Math.PI/180)))
                                    , paint8);
                                } else {
                                    // Other multiples of 5 get short ticks that stop 5 px outside
                                    // the inner radius.
                                    canvas.drawLine(
                                    (float)(centerX + (rayonPolarisationExterieur - 5) * Math.cos(i*Math.PI/180)),
                                    (float)(canvas.getHeight() * RAPPORTHAUTEURLNBIMAGE - CORRECTION_HEIGHT - ((rayonPolarisationExterieur - 5) * Math.sin(i*Math.PI/180))),
                                    (float)(centerX + (rayonPolarisationInterieur + 5) * Math.cos(i*Math.PI/180)),
                                    (float)(canvas.getHeight() * RAPPORTHAUTEURLNBIMAGE - CORRECTION_HEIGHT - ((rayonPolarisationInterieur + 5) * Math.sin(i*Math.PI/180)))
                                    , paint7);
                                }
                            } 
                            
                        }
                        if (isNewPola) {
                        	
                        	//bitmap
                        	   double angleDeg;
                            // r is a square with sides of rayonPolarisationExterieur, centred on the
                            // dial, so the antenna reaches half the dial radius each way.
                            Rect r = new Rect((int)(centerX - (rayonPolarisationExterieur/2)), (int)(canvas.getHeight() * RAPPORTHAUTEURLNBIMAGE - CORRECTION_HEIGHT - rayonPolarisationExterieur/2), (int)(centerX + (rayonPolarisationExterieur/2)), (int)(canvas.getHeight() * RAPPORTHAUTEURLNBIMAGE - CORRECTION_HEIGHT + rayonPolarisationExterieur/2));
                            // The bitmap turns clockwise while the dial counts counter-clockwise,
                            // so the sign is reversed. With offset 0 and polarisation 20, the
                            // image turns 20 degrees counter-clockwise. That lines it up with the
                            // red tick at 110 degrees, which is 20 degrees left of straight up.
                            angleDeg =  this.angleOffset - this.polarisation;
                            canvas.drawBitmap(RotateBitmap(antennaBitmap,angleDeg), null, r, null);
                        	      	
                           // Ligne (décalage de l'antenne)
                            double angleDecalage = 90 - this.angleOffset;
                            // The green line sits at 90 - angleOffset, marking the antenna offset.
                            // It points straight up for offset 0, and an offset of 15 puts it at
                            // 75, 15 degrees right of up.
                            canvas.drawLine(
                                    (float)(centerX + (rayonPolarisationExterieur - 5) * Math.cos((angleDecalage) * Math.PI / 180)),
                                    (float)(canvas.getHeight() * RAPPORTHAUTEURLNBIMAGE - CORRECTION_HEIGHT - ((rayonPolarisationExterieur - 5) * Math.sin((angleDecalage) * Math.PI / 180))),
                                    (float)(centerX + (rayonPolarisationInterieur - 20) * Math.cos((angleDecalage) * Math.PI / 180)),
                                    (float)(canvas.getHeight() * RAPPORTHAUTEURLNBIMAGE - CORRECTION_HEIGHT - ((rayonPolarisationInterieur - 20) * Math.sin((angleDecalage) * Math.PI / 180))),
                                    paint);
                        } else {
                            // Ligne (polarisation appareil)
                            double angleDeg = polarisationActuelle + 180;
                            // The green line shows the device tilt at polarisationActuelle + 180.
                            // Held upright in portrait, the tilt is -90, so the line points
                            // straight up at 90.
                            canvas.drawLine(
                                    (float)(centerX + (rayonPolarisationExterieur - 5) * Math.cos((angleDeg) * Math.PI / 180)),
                                    (float)(canvas.getHeight() * RAPPORTHAUTEURLNBIMAGE - CORRECTION_HEIGHT - ((rayonPolarisationExterieur - 5) * Math.sin((angleDeg) * Math.PI / 180))),
                                    (float)(centerX + (rayonPolarisationInterieur - 20) * Math.cos((angleDeg) * Math.PI / 180)),
                                    (float)(canvas.getHeight() * RAPPORTHAUTEURLNBIMAGE - CORRECTION_HEIGHT - ((rayonPolarisationInterieur - 20) * Math.sin((angleDeg) * Math.PI / 180))),
                                    paint);
                        }
                } // Mode sans polarisation
                else {
                        // Cercle de visé
                        if (distance < 5) {
                                // Within 5 units the sighting circle turns green and wide, and the
                                // satellite icon sits at the centre.
                                drawCircles(canvas, centerX, centerY, centerX - 150, 10,  Color.GREEN);
                                drawSatellite(canvas, centerX, centerY);
                        } else {
                                // Up to 45 units the view uses an orange circle and arrow, and the
                                // icon sits 3 px per unit from the centre. A distance of 20 puts
                                // it 60 px out along the arrow.
                                if (3 * distance <= 135) {
                                        drawCircles(canvas, centerX, centerY, centerX - 70, 10, Color.rgb(255, 165, 0));
                                        drawArrow(canvas, centerX, centerY, centerX - 70, angle, Color.rgb(255, 165, 0));
                                        double rayonTmp = 3 * distance;
                                        drawSatellite(canvas, centerX + rayonTmp * Math.cos(angle), centerY - rayonTmp * Math.sin(angle));
                                } else {
                                        // Farther away, the view uses a red circle and arrow. The
                                        // icon goes toward the screen edge in the arrow's
                                        // direction, and drawSatellite clamps its corner to the
                                        // canvas.
                                        drawCircles(canvas, centerX, centerY, centerX - 120, 8,  Color.RED);
                                        drawArrow(canvas, centerX, centerY, centerX - 120, angle, Color.RED);
                                        // calculRayon takes the direction in degrees, so ab[0] is
                                        // passed rather than the radian value angle. Its half edge
                                        // distance, less 120, keeps the icon inside the edge.
                                        double rayonTmp = calculRayon(canvas, ab[0]) - 120;
                                        drawSatellite(canvas, centerX + rayonTmp * Math.cos(angle), centerY - rayonTmp * Math.sin(angle));
                                }
                        }
                        // Both scales are drawn only outside polarisation mode.
                        drawAzimuthBar(canvas, azimuthActuel);
                        drawElevationBar(canvas, elevationActuelle);  
                }
            } else {
                    first = false;
            }
            
        }
        
        /**
         * Obtention des angles en fonction des mesures des capteurs
         * @return la liste des angles
         */
        private float[] getSensorsCalculatedValues() {
                float[] calculatedValues = new float[3];
                float[] rotationMatrix = new float[9];
                // getRotationMatrix returns false when it cannot build a matrix from the two
                // readings. In that case the three values stay 0, which reads as an azimuth of 0.
                boolean ok = SensorManager.getRotationMatrix(rotationMatrix, null,
                        CameraPreviewActivity.accelerometerValues, CameraPreviewActivity.magneticValues);
                if(ok) {
                    // Fills azimuth, pitch and roll in radians. Only element 0, the azimuth, feeds
                    // a result through calculAzimuthActuel.
                    SensorManager.getOrientation(rotationMatrix, calculatedValues);
                }
                return calculatedValues;
        }
        
        /**
         * Affiche la barre défilante des azimuts
         * @param canvas module graphique
         * @param azimuthActuel azimut del'appareil
         */
        private void drawAzimuthBar(Canvas canvas, double azimuthActuel){
                // Integer division, so a width of 1080 gives 1080 / 28 = 38 px for each 2-degree
                // tick.
                final int widthPerTick =  canvas.getWidth() / (NB_DEGREES_ON_SCREEN / 2);
                
                // The scale starts 28 degrees before the current azimuth, so that azimuth falls
                // under the centre cursor. A negative start wraps past 0, so an azimuth of 10
                // gives -18, which becomes 342.
                int degresMesure = (int) azimuthActuel - (NB_DEGREES_ON_SCREEN / 2);
                if (degresMesure < 0) {
                    degresMesure = degresMesure + 360;
                }
                // Odd starts move up to the next even degree, so ticks land on even degrees and
                // multiples of 10 get labels. An azimuth of 127 gives 99, which becomes 100.
                if (degresMesure % 2 != 0) {
                    degresMesure = degresMesure + 1;
                }
                int degres = degresMesure;
                // Every tick at a multiple of 10 gets a tall line and a label. Each label is drawn
                // one tick to the left, plus 15 px.
                for(int i = 0; i < NB_DEGREES_ON_SCREEN / 2; i++) {
                    if(degres % 10 == 0) {
                        canvas.drawText(Integer.toString(degres), (widthPerTick * (i - 1)) + 15, canvas.getHeight() - 105, paint4);
                        canvas.drawLine(widthPerTick * i, canvas.getHeight(), widthPerTick * i, canvas.getHeight() - 100, paint2);
                    } else {
                        canvas.drawLine(widthPerTick * i, canvas.getHeight(), widthPerTick * i, canvas.getHeight() - 75, paint3);
                    }
                    
                    degres += 2;
                    // Wraps the tick labels past 360 back to 0.
                    if (degres >= 360) {
                        degres = degres - 360;
                    }
                }
                
                // The red cursor sits at mid-width, 14 ticks in, which is where the current
                // azimuth falls.
                canvas.drawLine(canvas.getWidth() / 2 - 1, canvas.getHeight(), canvas.getWidth() / 2 - 1, canvas.getHeight() - 100, paint5);
                
                // Ligne d'azimuth
                drawAzimuthToReach(canvas, degresMesure, azimuth, widthPerTick);
        }
        
        /**
         * Affiche la barre défilante des élévations
         * @param canvas module graphique
         * @param pitchActuelle elevation de l'appareil
         */
        private void drawElevationBar(Canvas canvas, double pitchActuelle){
                // The space above the azimuth bar, less 60 px, is split into 28 ticks. A height of
                // 1920 gives (1920 - 60 - 110) / 28 = 62 px per tick.
                final int heightPerTick = (canvas.getHeight() - 60 - heightAzimuthBar) / (NB_DEGREES_ON_SCREEN / 2);
                
                // The cast truncates toward zero. A pitch of 10.7 gives -17.3, which becomes -17.
                int degresMesure = (int) (pitchActuelle - (NB_DEGREES_ON_SCREEN / 2));
                
                
                // Odd starts move down to the next even degree, so -17 becomes -18. The two wraps
                // then keep the start within -180..180.
                if (degresMesure % 2 != 0) {
                    degresMesure = degresMesure - 1;
                }
                if (degresMesure < -180) {
                    degresMesure = degresMesure + 360;
                }
                if (degresMesure > 180) {
                    degresMesure = degresMesure - 360;
                }
                
                int degres = degresMesure;
                // Degrees grow from the top of the screen downward, so the lowest elevation in the
                // window is drawn at y = 0.
                for(int i = 0; i < NB_DEGREES_ON_SCREEN / 2; i++) {
                    if(degres % 10 == 0) {
                        canvas.drawText(Integer.toString(degres), canvas.getWidth() - 110, (heightPerTick * i) + 10, paint4);
                        canvas.drawLine(canvas.getWidth(), heightPerTick * i, canvas.getWidth() - 40, heightPerTick * i, paint2);
                    } else {
                        canvas.drawLine(canvas.getWidth(), heightPerTick * i, canvas.getWidth() - 15, heightPerTick * i, paint3);
                    }
                    
                    degres += 2;
                    // Ticks past 180 wrap around to negative degrees, matching the range used for
                    // the start.
                    if (degres > 180) {
                        degres = degres - 360;
                    }
                }
                
                // The red cursor marks the vertical middle of the area above the azimuth bar, 1 px
                // up.
                canvas.drawLine(canvas.getWidth(), (canvas.getHeight() - heightAzimuthBar) / 2 - 1, canvas.getWidth() - 60, (canvas.getHeight() - heightAzimuthBar) / 2 - 1, paint5);
                
                // Ligne d'elevation
                drawElevationToReach(canvas, degresMesure, elevation, heightPerTick);
        }
        
        /**
         * Affiche le satellite
         * @param canvas module graphique
         * @param x position du satellite en x
         * @param y position du satellite en y
         */
        private void drawSatellite(Canvas canvas, double x, double y){
                 // Shifting by half the icon size centres it on (x, y). The clamping keeps the
                 // left and top edges within 0 to the canvas width and height.
                 int xFinal = (int)x - sat.getWidth()/2;
                 int yFinal = (int)y - sat.getHeight()/2;
                 
                 if( xFinal < 0){
                         xFinal = 0; 
                 } else if(xFinal > canvas.getWidth()){
                         xFinal = canvas.getWidth();
                 }
                 
                 if( yFinal < 0){
                         yFinal = 0; 
                 } else if(yFinal > canvas.getHeight()){
                         yFinal = canvas.getHeight();
                 }
                 
                
                 canvas.drawBitmap(sat,xFinal,yFinal,null);
        }
        
        /**
         * Détermine l'azimuth à atteindre
         * @param canvas canvas module graphique
         * @param azimuthMini azimuth mini mesuré par l'appareil
         * @param azimuthAtteindre azimuth du satellite à atteindre
         * @param widthPerTick largeur d'une graduation de 2 degrés
         */
        private void drawAzimuthToReach(Canvas canvas, int azimuthMini, double azimuthAtteindre, int widthPerTick){
                // The window is 56 degrees wide from the first tick. A target before it is marked
                // at the left edge, a target after it at the right edge. Inside, the position is
                // (target - start) / 2 ticks: target 110 with start 98 at 38 px per tick gives 228
                // px. A window that runs past 360 also holds the targets just after 0.
                final int azimuthMaxi = azimuthMini + NB_DEGREES_ON_SCREEN;
                // With a start of 340 the window ends at 396, so a target of 10 is treated as 370.
                // It is then drawn 15 ticks from the left.
                if (azimuthAtteindre + 360 <= azimuthMaxi) {
                        azimuthAtteindre += 360;
                }
            
                if (azimuthAtteindre < azimuthMini) {
                        canvas.drawLine(0, canvas.getHeight(), 0, canvas.getHeight() - 100, paint);
                } else if (azimuthAtteindre > azimuthMaxi) {
                        canvas.drawLine(canvas.getWidth(), canvas.getHeight(), canvas.getWidth(), canvas.getHeight() - 100, paint);
                } else {
                        int x = (int)((azimuthAtteindre - azimuthMini)/ 2.0 * widthPerTick);
                        // The marker's x is rounded up to an even pixel.
                        if(x % 2 != 0){
                        	x += 1;
                        }
                        canvas.drawLine(x, canvas.getHeight(), x, canvas.getHeight() - 100, paint);
                }
        }
        
        /**
         * Détermine l'elevation à atteindre
         * @param canvas canvas module graphique
         * @param elevationMini elevation mini mesuré par l'appareil
         * @param elevationAtteindre elevation du satellite à atteindre
         * @param heightPerTick hauteur d'une graduation de 2 degrés
         */
        private void drawElevationToReach(Canvas canvas, int elevationMini, double elevationAtteindre, int heightPerTick){
                // Elevation does not wrap, so the window is simply start to start + 56.
                final int elevationMaxi = elevationMini + NB_DEGREES_ON_SCREEN;
            
                if (elevationAtteindre < elevationMini) {
                        // A target below the window is marked at the top (y = 10), because low
                        // degrees sit at the top of this scale.
                        canvas.drawLine(canvas.getWidth(), 10, canvas.getWidth() - 60, 10, paint);
                } else if (elevationAtteindre > elevationMaxi) {
                        // A target above the window is marked 170 px above the bottom.
                        canvas.drawLine(canvas.getWidth(), canvas.getHeight() - 170, canvas.getWidth() - 60, canvas.getHeight() - 170, paint);
                } else {
                        // Uses the same 2-degree ticks as the scale. Start -10, target 20 and 62
                        // px per tick give 15 * 62 = 930, which is already even.
                        int y = (int)((elevationAtteindre - elevationMini)/ 2.0 * heightPerTick);
                        if(y % 2 != 0) {
                        	y += 1; 
                        }
                        canvas.drawLine(canvas.getWidth(), y, canvas.getWidth() - 60, y, paint);
                }
        }
        
        /**
         * Détermine l'elevation actuelle
         * @param azi valeurs des capteurs
         * @return elevation actuelle
         */
        private double calculElevationActuelle(float[] azi, float[] accelMatrix){
                // Finds the angle between the measured gravity vector and the device's y axis,
                // rounded to whole degrees. Held upright it reads 0. With the back camera tilted
                // 30 degrees up, ay is g cos 30 and az is negative, so the result is +30.
                double norme = Math.sqrt(accelMatrix[0] * accelMatrix[0] + accelMatrix[1] * accelMatrix[1] + accelMatrix[2] * accelMatrix[2]);
                double elevationActuelle = Math.acos(accelMatrix[1] / norme);
                elevationActuelle = Math.round(elevationActuelle * (180 / Math.PI));
                // A positive z reading means the screen faces up, so the camera points below the
                // horizon and the sign turns negative.
                if( accelMatrix[2] > 0){
                        elevationActuelle *= -1;
                }
                return elevationActuelle;
        }
        
        /**
         * Détermine la polarisation actuelle
         * @param azi valeurs des capteurs
         * @return polarisation actuelle
         */
        private double calculPolarisationActuelle(float[] azi, float[] accelMatrix){   
	        double norme = Math.sqrt(accelMatrix[0] * accelMatrix[0] + accelMatrix[1] * accelMatrix[1] + accelMatrix[2] * accelMatrix[2]);
	        // Finds the angle between gravity and the device's x axis in whole degrees. It is
	        // negated while ay is zero or positive and kept positive when ay is negative. Upright
	        // portrait (ax = 0) gives -90. With ax = 0.5 g and ay positive, the result is -60.
	        double polarisationActuelle = Math.acos(accelMatrix[0] / norme);
	        polarisationActuelle = Math.round(polarisationActuelle * (180 / Math.PI));
	        polarisationActuelle *= -1;
	        if (accelMatrix[1] < 0) {
	                polarisationActuelle *= -1;
	        }
	        return polarisationActuelle;
        }
        
        /**
         * Détermine l'azimuth actuelle
         * @param azi valeurs des capteurs
         * @return azimuth actuelle
         */
        private double calculAzimuthActuel(float[] azi, double elevationActuelle){
                // getOrientation gives an azimuth in -180..180 degrees. When the elevation is zero
                // or above, it is turned by 180 and reduced modulo 360, so -90 becomes 90 and 170
                // becomes 350. Below the horizon, the raw signed value is returned.
                double azimuthActuel = Math.toDegrees(azi[0]);
                if (elevationActuelle >= 0) {
                        azimuthActuel = (azimuthActuel + 180) % 360;
                }
        
                return azimuthActuel;
        }
        
        /**
         * Dessin le cercle concentré
         * @param canvas module graphique
         * @param posX position du cercle en x
         * @param posY position du cercle en y
         */
        private void drawCircles(Canvas canvas, double posX, double posY, double rayon, double widthBox, int color) {
                // Each call builds its own stroke-only, anti-aliased paint. The stroke width is
                // truncated to an int.
                Paint paint = new Paint();
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(color);
                paint.setStrokeWidth((int)widthBox);
                paint.setAntiAlias(true);
                
                
                canvas.drawCircle((float)posX, (float)posY, (float)rayon , paint);
        }
        
        /**
         * Dessine la flèche (lorsqu'on ne voit pas le satellite)
         * @param canvas module graphique
         * @param posX position du cercle en x
         * @param posY position du cercle en y
         * @param rayon rayon du cercle
         * @param angle angle de la flèche
         * @param couleur couleur de la flèche
         */
        private void drawArrow(Canvas canvas, double posX, double posY, double rayon, double angle, int couleur) {
                // Builds a filled kite. The tip lies 20 px beyond the circle along angle, which is
                // in radians counter-clockwise from the right. The two side points sit on the
                // circle 0.3 rad (about 17 degrees) to either side, and the back point sits on the
                // circle at angle.
                float x1 = (float) (posX + rayon * Math.cos(angle));
                float y1 = (float) (posY - rayon * Math.sin(angle));
                float x2 = (float) (posX + (rayon + 20) * Math.cos(angle));
                float y2 = (float) (posY - (rayon + 20) * Math.sin(angle));
                float x3 = (float) (posX + rayon * Math.cos(angle - 0.3));
                float y3 = (float) (posY - rayon * Math.sin(angle - 0.3));
                float x4 = (float) (posX + rayon * Math.cos(angle + 0.3));
                float y4 = (float) (posY - rayon * Math.sin(angle + 0.3));
                
                Paint paint = new Paint();
                Path path = new Path();
                path.moveTo(x1, y1);
                path.lineTo(x3, y3);
                path.lineTo(x2, y2);
                path.lineTo(x4, y4);
                path.lineTo(x1, y1);
                paint.setStyle(Paint.Style.FILL); 
                paint.setColor(couleur);
                canvas.drawPath(path, paint);
        }
        
        /**
         * Calcul du rayon en fontion de l'angle
         * @param canvas module graphique
         * @param deg angle en degrés
         */
        private double calculRayon(Canvas canvas,double deg){
                // Distance from the centre to the edge along direction deg, in degrees: half the
                // width or height divided by the cosine of the angle from the nearest axis, with
                // 56 as the switch angle. Example: 30 degrees with width 1080 gives about 624.
                // Values outside 0 to 360 return 0.
                final double rad = deg*Math.PI/180;
                double rayon = 0;
                
                if( deg >= 0 && deg < NB_DEGREES_ON_SCREEN ){
                        // Height branches divide by the cosine of the angle from the vertical
                        // axis. At 70 degrees with a height of 1920, that is 1920 / cos 20 = about
                        // 2043, halved to about 1022.
                        rayon = (canvas.getWidth()/Math.cos(rad));
                }else if  (deg >= NB_DEGREES_ON_SCREEN && deg < 90 ){
                        rayon = (canvas.getHeight()/Math.cos(Math.PI / 2 - rad));
               
                }else if ( deg >= 90 && deg < 180 - NB_DEGREES_ON_SCREEN){
                        rayon = (canvas.getHeight()/Math.cos(rad - Math.PI / 2)); 
                
                }else if ( deg >= 180 - NB_DEGREES_ON_SCREEN && deg < 180 ){
                        rayon = (canvas.getWidth()/Math.cos(Math.PI - rad)); 
                
                }else if(deg >= 180 && deg < 180 + NB_DEGREES_ON_SCREEN){
                        rayon = (canvas.getWidth()/Math.cos(rad - Math.PI)); 
                        
                }else if(deg >= 180 + NB_DEGREES_ON_SCREEN && deg < 270 ){
                        rayon = (canvas.getHeight()/Math.cos(3 * Math.PI / 2 - rad));
        
                }else if ( deg >= 270 && deg < 360 - NB_DEGREES_ON_SCREEN){
                        rayon = (canvas.getHeight()/Math.cos(rad - 3 * Math.PI / 2)); 
                
                }else if  (deg >= 360 - NB_DEGREES_ON_SCREEN  && deg <= 360 ){
                        rayon = (canvas.getWidth()/Math.cos(2 * Math.PI - rad)); 
                }
                // Halving turns a full width or height into a distance from the centre to the
                // edge.
                return rayon / 2;
        }
        
      
   
        /**
         * Permet de calculer les 2 angles formés entre l'au dessus de l'appareil et le point que l'on veut atteindre
         * @param elevation élévation du satellite
         * @param elevationActuelle élévation de l'appareil
         * @param azi azimut du satellite
         * @param azimuthActuel azimut de l'appareil
         * @return tableau avec l'angle en degré(index[0]), la différence d'azimut (index[1]), la différence d'élévation (index[2])
         */
        private double[] calculAngle(double elevation, double elevationActuelle, double azi, double azimuthActuel) {
                final double[] retour = new double[3];
                
                double differenceBasAngle;
                double differenceDroiteAngle;
                
                // Doubling makes elevation errors count twice as much as azimuth errors, both in
                // the direction and in the distance. A target 10 degrees higher gives 20.
                differenceBasAngle = (elevation - elevationActuelle) * 2;
                double resultatAngle;
                    
                // These branches decide whether the target lies to the right or left of the
                // device's heading and measure the gap the short way round. The Droite helper
                // returns directions on the right half, from 270 through 0 to 90. The Gauche
                // helper returns directions on the left half, from 90 to 270.
                if( azi < 180){
                        // The device has turned past the target by less than 180, so the target is
                        // to the left. With target 100 and device 130, the gap is 30.
                        if( azi < azimuthActuel && azimuthActuel < (azi + 180) ){
                                differenceDroiteAngle = azimuthActuel - azi;
                                resultatAngle = calculAngleSousFonctionGauche(differenceBasAngle, differenceDroiteAngle);
                        
                        } else if( azimuthActuel >= azi + 180){
                                differenceDroiteAngle = azi - azimuthActuel + 360;
                                resultatAngle = calculAngleSousFonctionDroite(differenceBasAngle, differenceDroiteAngle);
                        
                        } else if( azimuthActuel <= azi){
                                differenceDroiteAngle = azi - azimuthActuel;
                                resultatAngle = calculAngleSousFonctionDroite(differenceBasAngle, differenceDroiteAngle);
                        } else {
                                // Reached only when none of the comparisons hold, such as a NaN
                                // azimuth. The gap is then treated as 0.
                                differenceDroiteAngle = 0;
                                resultatAngle = calculAngleSousFonctionDroite(differenceBasAngle, differenceDroiteAngle);
                        }
                        
                } else {
                        // For targets at 180 or above, a device heading up to 180 below the target
                        // means the target lies to the right. With target 200 and device 150, the
                        // gap is 50.
                        if((azi - 180) < azimuthActuel && azimuthActuel < azi){
                                differenceDroiteAngle = azi - azimuthActuel;
                                resultatAngle = calculAngleSousFonctionDroite(differenceBasAngle, differenceDroiteAngle);
                        } else if( azi <= azimuthActuel ){
                                differenceDroiteAngle = azimuthActuel - azi;
                                resultatAngle = calculAngleSousFonctionGauche(differenceBasAngle, differenceDroiteAngle);
                        } else if(azimuthActuel <= (azi - 180)){
                                // The device is 180 or more below the target, so going left over 0
                                // is shorter. With target 200 and device 10, the gap is 10 - 200 +
                                // 360 = 170.
                                differenceDroiteAngle = azimuthActuel - azi + 360;
                                resultatAngle = calculAngleSousFonctionGauche(differenceBasAngle, differenceDroiteAngle);
                                
                        } else {
                                differenceDroiteAngle = 0;
                                resultatAngle = calculAngleSousFonctionGauche(differenceBasAngle, differenceDroiteAngle);
                        }
                } 
        
                // Layout: [0] direction in degrees, [1] azimuth gap, [2] doubled elevation gap.
                // onDraw uses [1] and [2] only for the distance.
                retour[0] = resultatAngle;
                retour[1] = differenceDroiteAngle;
                retour[2] = differenceBasAngle;
                return retour;
        }
        
        /**
         * Calcul l'angle au dessus et sous l'écran (si l'azimuth du satellite est supérieur ou inférieur (+180) à l'azimuth de mesure)
         * @param differenceBasAngle différence entre l'angle de mesure et l'angle du satellite au dessous de l'écran
         * @param differenceDroiteAngle différence entre l'angle de mesure et l'angle du satellite sous l'écran
         * @return résultat de l'angle
         */
        private double calculAngleSousFonctionDroite (double differenceBasAngle, double differenceDroiteAngle) {
                double resultatAngle;
                
                // Maps the two gaps to a direction on the right half using 45 times the ratio of
                // the smaller gap to the larger. This is a piecewise-linear approximation of the
                // arctangent that agrees with it at 0, 45 and 90. Elevation gap 20 and azimuth gap
                // 40 give 22.5 degrees.
                if( differenceBasAngle >= 0){
                        // The nonzero check guards the division. With no azimuth gap, the else
                        // branch gives 90, straight up.
                        if(differenceDroiteAngle != 0 && (differenceBasAngle / differenceDroiteAngle) <= 1 ){
                           resultatAngle = (differenceBasAngle / differenceDroiteAngle) * 45;
                        } else {
                           resultatAngle = 90 - ( (differenceDroiteAngle / differenceBasAngle) * 45);
                        }
                        
                } else {
                        // A negative elevation gap mirrors the result below the horizontal.
                        // Elevation gap -20 and azimuth gap 40 give 360 - 22.5 = 337.5. With no
                        // azimuth gap, the result is 270, straight down.
                        if(differenceDroiteAngle != 0 && ((differenceBasAngle /differenceDroiteAngle) >= -1)){
                                resultatAngle = (360-((differenceBasAngle * -1) / differenceDroiteAngle)* 45);
                        } else{
                                resultatAngle = 270 + ((differenceDroiteAngle/(differenceBasAngle * -1)) * 45);
                        }
                }
                
                return resultatAngle;
        }
        
        /**
         * Calcul l'angle au dessus et sous l'écran (si l'azimuth du satellite est supérieur ou inférieur (-180) à l'azimuth de mesure)
         * @param differenceBasAngle différence entre l'angle de mesure et l'angle du satellite au dessous de l'écran
         * @param differenceDroiteAngle différence entre l'angle de mesure et l'angle du satellite sous l'écran
         * @return résultat de l'angle
         */
        private double calculAngleSousFonctionGauche(double differenceBasAngle, double differenceDroiteAngle){
                double resultatAngle;
                
                // Mirror of the right-hand mapping onto the left half. Elevation gap 20 and
                // azimuth gap 40 give 180 - 22.5 = 157.5, up and to the left. With no azimuth gap,
                // the result is 90.
                if(differenceBasAngle >= 0){
                        if(differenceDroiteAngle != 0 && (differenceBasAngle / differenceDroiteAngle) <= 1 ){
                           resultatAngle = 180 - ((differenceBasAngle / differenceDroiteAngle) * 45);
                        } else {
                           resultatAngle = 90 + ((differenceDroiteAngle / differenceBasAngle) * 45);
                        }
                        
                } else {
                        // Below the horizontal the left half spans 180..270. Elevation gap -20 and
                        // azimuth gap 40 give 180 + 22.5 = 202.5. With no azimuth gap, the result
                        // is 270.
                        if(differenceDroiteAngle != 0 && (differenceBasAngle /differenceDroiteAngle) >= -1){
                                resultatAngle = 180 + ((differenceBasAngle * -1) / differenceDroiteAngle) * 45 ;
                        } else{
                                resultatAngle = 270 - (differenceDroiteAngle/(differenceBasAngle * -1)) * 45;
                        }
                }
                
                return resultatAngle;   
        }
}
