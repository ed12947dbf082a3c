package unnamed;

public final class GameController
implements Tickable,ScriptHost,LayoutConstants{
    private static boolean enabled=false;
    private static int tickCount;
    private static int frameCount;
    private static int currentScreen;
    static int cursorX;
    static int cursorY;
    private static int subState;
    private static int viewMode=0;
    private static int scrollX;
    private static int scrollY;
    private static int viewX=0;
    private static int viewY=0;
    static Sprite[]sprites=null;
    static int spriteCount=0;
    static int firstSprite=0;
    static Sprite currentSprite;
    static byte[]slotData=new byte[41];
    public static int[]sharedValues=null;
    public static int progressFlags;
    private static int[][]groupTable={{461,498,2,1,20,2,16,2,11,1,19,1,9},{462,499,3,1,19,2,10},
            {463,500,4,1,12,1,17,1,13},{464,501,5,1,18,1,11,1,14,1,15}};
    public static int selectedIndex=0;
    private static short[][]idTable={{317,279,276,277,278,280},{281,274,319,320},
            {321,322,323,324,325,326,327},
            {545,546,547,548,549,550,551,552,553,554,555,556,557,558,559,560,561,562}};
    static int[]scratchRect=new int[4];
    private static int[]workBuffer;
    private static byte[]dataBuffer;
    public static int resultX;
    public static int resultY;
    private static int[]hitRect;
    public static int hitIndex;
    private static int menuItemCount;
    private static int textColor;
    private static Item textBuffer;
    public static Object menuFont;
    private static Object selectedFont;
    private static int menuSelection;
    // pairs of (resource id, image index)
    private static short[]imageList;
    static Sprite2[]images;
    private static int imagesToLoad;
    private static int loadCursor;
    private static int completedMask;
    static int mapWidth;
    static int mapHeight;
    private static byte[]collisionMap;
    private static int tileColumns;
    private static int tileRows;
    private static int extraImage;
    public static int collectedMask;
    private static int lastMenuCount;
    private static int lastMenuY;
    private static int lastMenuSelection;

    public static boolean collides(final int x1,final int y1,final int x2,final int y2){
        // In view mode 2 the allowed area is the view inset 16 px left and right, 18+44 px at the
        // top and 32 px at the bottom. Reaching past it is a hit with hitIndex -1.
        if(viewMode==2&&(x1<viewX+16||y1<viewY+18+44||x2>=viewX+Screen.width-16||y2>=viewY+Screen.height-32)){
            hitRect=scratchRect;
            // hitRect becomes a 10 px strip just outside whichever view edge the box reaches.
            if(x1<=viewX)setRect(hitRect,viewX+16-10,viewY,viewX+16,viewY+(Screen.height-32));
            if(x2>=viewX+Screen.width)setRect(hitRect,viewX+Screen.width-16,viewY,viewX+Screen.width-16+10,viewY+(Screen.height-32));
            if(y1<=viewY+18+44)setRect(hitRect,viewX,viewY+18+44-10,viewX+Screen.width,viewY+18+44);
            if(y2>=viewY+Screen.height-32)setRect(hitRect,viewX,viewY+Screen.height-32,viewX+Screen.width,viewY+Screen.height-32+10);
            hitIndex=-1;
            return true;
        }
        if(collidesWithMap(x1,y1,x2,y2,3))return true;
        if(collidesWithSprite(x1,y1,x2,y2))return true;
        return false;
    }

    public static boolean collidesWithMap(final int x1,final int y1,final int x2,final int y2,final int mask){
        // the map is made of 10x10 tiles
        int firstColumn=x1/10;
        // The range end is exclusive, e.g. x1=15 and x2=31 give columns 1 to 3. Both ends are
        // clamped to 0..tileColumns, so a box partly off the map tests only the tiles inside.
        int lastColumn=(x2-1)/10+1;
        int row=y1/10;
        int lastRow=(y2-1)/10+1;
        if(firstColumn<0)firstColumn=0;
        if(lastColumn<0)lastColumn=0;
        if(firstColumn>tileColumns)firstColumn=tileColumns;
        if(lastColumn>tileColumns)lastColumn=tileColumns;
        if(row<0)row=0;
        if(lastRow<0)lastRow=0;
        if(row>tileRows)row=tileRows;
        if(lastRow>tileRows)lastRow=tileRows;
        int cell=row*tileColumns+firstColumn;
        // Moves the cell from just past lastColumn to firstColumn on the next row.
        final int rowSkip=tileColumns+firstColumn-lastColumn;
        while(row<lastRow){
            for(int column=firstColumn;column<lastColumn;++column,++cell){
                if((collisionMap[cell]&mask)!=0){
                    setRect(hitRect=scratchRect,column*10,row*10,10,10);
                    hitIndex=-1;
                    return true;
                }
            }
            ++row;
            cell+=rowSkip;
        }
        return false;
    }

    public static boolean collidesWithSprite(final int x1,final int y1,final int x2,final int y2){
        for(int index=firstSprite;index<spriteCount;++index){
            int[]box;
            // Comparisons are strict, so boxes that only share an edge do not collide. The first
            // overlapping sprite from firstSprite on wins.
            if(matchesFilter(sprites[index],0)&&(box=sprites[index].getBounds())!=null&&x2>box[0]&&x1<box[2]&&y2>box[1]&&y1<box[3]){
                hitRect=box;
                hitIndex=index;
                return true;
            }
        }
        return false;
    }

    public static int resolveMove(final int fromX,final int fromY,final int toX,final int toY){
        // positions are fixed point with 6 fraction bits
        final int oldX=fromX>>6;
        final int oldY=fromY>>6;
        final int newX=toX>>6;
        final int newY=toY>>6;
        // The box reaches 256/64 = 4 pixels to each side of the centre. For example, toX=640 (10
        // px) gives 6 to 14.
        final int newLeft=toX-256>>6;
        final int newTop=toY-256>>6;
        final int newRight=toX+256>>6;
        final int newBottom=toY+256>>6;
        final int oldLeft=fromX-256>>6;
        final int oldTop=fromY-256>>6;
        final int oldRight=fromX+256>>6;
        final int oldBottom=fromY+256>>6;
        if(!collides(newLeft,newTop,newRight,newBottom)){
            resultX=toX;
            resultY=toY;
            return -1;
        }
        // Taken before the trial collides calls below, which overwrite hitIndex.
        final int blocker=hitIndex;
        resultX=fromX;
        resultY=fromY;
        // For a purely vertical move, if the box overlaps the obstacle by less than 16 px at one
        // side, it slides 2 px toward that side. Both the nudged box and an 8 px strip beside the
        // obstacle at the target height must be free.
        if(oldX==newX){
            // The obstacle edges are copied now because each collides call below can replace
            // hitRect.
            final int left=hitRect[0];
            final int right=hitRect[2];
            if(oldRight-16<left&&!collides(oldLeft-2,oldTop,oldRight-2,oldBottom)&&!collides(left-1-8,newTop,left-1,newBottom)){
                // Parsed as (oldX-2)<<6, so the fraction bits are dropped.
                resultX=oldX-2<<6;
                return blocker;
            }
            if(oldLeft+16>right&&!collides(oldLeft+2,oldTop,oldRight+2,oldBottom)&&!collides(right+1,newTop,right+1+8,newBottom)){
                resultX=oldX+2<<6;
                return blocker;
            }
        }else if(oldY==newY){
            final int top=hitRect[1];
            final int bottom=hitRect[3];
            if(oldBottom-16<top&&!collides(oldLeft,oldTop-2,oldRight,oldBottom-2)&&!collides(newLeft,top-1-8,newRight,top-1)){
                resultY=oldY-2<<6;
                return blocker;
            }
            if(oldTop+16>bottom&&!collides(oldLeft,oldTop+2,oldRight,oldBottom+2)&&!collides(newLeft,bottom+1,newRight,bottom+1+8)){
                resultY=oldY+2<<6;
                return blocker;
            }
        }else{
            // For a diagonal move, first keep the old X and take the new Y, otherwise keep the old
            // Y and take the new X.
            if(!collides(oldLeft,newTop,oldRight,newBottom)){
                resultY=toY;
                return blocker;
            }
            if(!collides(newLeft,oldTop,newRight,oldBottom)){
                resultX=toX;
                return blocker;
            }
        }
        // The first blocker is returned whether or not a slide was found: -1 for map tiles or the
        // view border. resultX and resultY hold the position actually reached.
        return blocker;
    }

    // returns 0 up, 1 right, 2 down, 3 left or -1 when no free tile is reachable
    public static int findFreeDirection(final int x,final int y){
        int best=-1;
        int upDistance=-1;
        int scanY=y;
        boolean searching=true;
        int direction=-1;
        while(searching&&scanY>=0){
            // Scans in 10 px steps. A candidate needs an unblocked tile and a clear mask-3 line
            // back to the start. A free start gives distance 0 upward.
            if(!isTileBlocked(x,scanY,0)&&!lineHitsMap(x,scanY,x,y,3)){
                upDistance=y-scanY;
                searching=false;
                continue;
            }
            scanY-=10;
        }
        if(upDistance>=0){
            direction=0;
            best=upDistance;
        }
        searching=true;
        scanY=y;
        int downDistance=-1;
        while(searching&&scanY<=tileRows*10){
            if(!isTileBlocked(x,scanY,0)&&!lineHitsMap(x,scanY,x,y,3)){
                downDistance=scanY-y;
                searching=false;
                continue;
            }
            scanY+=10;
        }
        // Later directions must be strictly shorter, so ties go to the earlier one in the order
        // up, down, left, right.
        if(downDistance>=0&&(best==-1||downDistance<best)){
            direction=2;
            best=downDistance;
        }
        searching=true;
        int scanX=x;
        int leftDistance=-1;
        while(searching&&scanX>=0){
            if(!isTileBlocked(scanX,y,0)&&!lineHitsMap(scanX,y,x,y,3)){
                leftDistance=x-scanX;
                searching=false;
                continue;
            }
            scanX-=10;
        }
        if(leftDistance>=0&&(best==-1||leftDistance<best)){
            direction=3;
            best=leftDistance;
        }
        searching=true;
        scanX=x;
        int rightDistance=-1;
        while(searching&&scanX<=tileColumns*10){
            if(!isTileBlocked(scanX,y,0)&&!lineHitsMap(scanX,y,x,y,3)){
                rightDistance=scanX-x;
                searching=false;
                continue;
            }
            scanX+=10;
        }
        if(rightDistance>=0&&(best==-1||rightDistance<best)){
            direction=1;
        }
        return direction;
    }

    public static boolean lineBlocked(final int x1,final int y1,final int x2,final int y2,final int filter){
        // The map test uses mask 1 only, while collides and isLineObstructed use mask 3.
        if(lineHitsMap(x1,y1,x2,y2,1))return true;
        if(lineHitsSprite(x1,y1,x2,y2,filter))return true;
        return false;
    }

    private static boolean isLineObstructed(final int x1,final int y1,final int x2,final int y2){
        if(lineHitsMap(x1,y1,x2,y2,3))return true;
        if(lineHitsSprite(x1,y1,x2,y2,7))return true;
        return false;
    }

    public static boolean lineHitsMap(final int x1,final int y1,final int x2,final int y2,final int mask){
        // A segment with either end outside the map counts as blocked.
        if(x1>=0&&x1<mapWidth&&x2>=0&&x2<mapWidth&&y1>=0&&y1<mapHeight&&y2>=0&&y2<mapHeight){
            int dx=x2-x1;
            int dy=y2-y1;
            // These are the offsets of the start point inside its 10 px cell. They are mirrored
            // below when stepping backwards, so they always count along the direction of travel.
            int fracX=x1%10;
            int fracY=y1%10;
            final int rowStride=mapWidth/10;
            int cell=rowStride*(y1/10)+x1/10;
            int stepX=1;
            int stepY=rowStride;
            if(dx<0){
                stepX=-1;
                dx=-dx;
                fracX=9-fracX;
            }
            if(dy<0){
                stepY=-rowStride;
                dy=-dy;
                fracY=9-fracY;
            }
            // Error terms are scaled by 10 and doubled so they stay integers.
            int error=fracY*dx-fracX*dy<<1;
            int remaining;
            int errorStep;
            int errorRange;
            int majorStep;
            // afterwards stepX holds the minor-axis step and dy the major length
            if(dx>dy){
                remaining=dx+fracX;
                errorStep=dy*10<<1;
                errorRange=dx*10<<1;
                dy=dx;
                majorStep=stepX;
                stepX=stepY;
            }else{
                error=-error;
                remaining=dy+fracY;
                errorStep=dx*10<<1;
                errorRange=dy*10<<1;
                majorStep=stepY;
            }
            final int threshold=errorRange-dy;
            // There is one pass per cell boundary crossed on the major axis, counted from the near
            // edge of the start cell, e.g. fracX=5 and dx=25 give 3 passes.
            for(;remaining>=10;remaining-=10){
                if((collisionMap[cell]&mask)!=0)return true;
                if((error+=errorStep)>=threshold){
                    error-=errorRange;
                    cell+=stepX;
                    // After a minor-axis step the newly entered cell is tested as well, before the
                    // major step.
                    if(Math.abs(error)>=dy&&(collisionMap[cell]&mask)!=0)return true;
                }
                cell+=majorStep;
            }
            return false;
        }
        return true;
    }

    public static boolean lineHitsSprite(final int x1,final int y1,final int x2,final int y2,final int filter){
        final int dy=y2-y1;
        final int negDx=x1-x2;
        // The line equation f(x,y)=offset+x*dy+y*negDx is zero on the line through both end
        // points, and opposite signs mean opposite sides. For example, from (0,0) to (10,5) the
        // point (20,10) gives 0, (10,0) gives 50 and (0,10) gives -100.
        final int offset=-y1*negDx-x1*dy;
        int minX=x1;
        int maxX=x2;
        if(x1>x2){
            minX=x2;
            maxX=x1;
        }
        int minY=y1;
        int maxY=y2;
        if(y1>y2){
            minY=y2;
            maxY=y1;
        }
        hitRect=null;
        hitIndex=-1;
        for(int index=firstSprite;index<spriteCount;++index){
            final Sprite sprite;
            if((sprite=sprites[index])!=null&&matchesFilter(sprite,filter)){
                int[]box=sprite.getBounds();
                // Filters 2 to 5 test body bounds instead of the full bounds.
                if(filter==2||filter==3||filter==4||filter==5)box=sprite.getBodyBounds();
                if(box!=null){
                    final int left=box[0];
                    final int top=box[1];
                    final int right=box[2];
                    final int bottom=box[3];
                    // Inclusive test, so a box that only touches the bounding box of the segment
                    // still goes on to the crossing test.
                    if(left<=maxX&&right>=minX&&top<=maxY&&bottom>=minY){
                        // side of the line for each corner; a sign change means the line crosses that edge
                        final int leftTerm=left*dy;
                        final int topTerm=top*negDx;
                        final int rightTerm=right*dy;
                        final int bottomTerm=bottom*negDx;
                        final int leftSide=offset+leftTerm;
                        final int rightSide=offset+rightTerm;
                        final int topLeft=leftSide+topTerm;
                        final int topRight=rightSide+topTerm;
                        final int bottomRight=rightSide+bottomTerm;
                        final int bottomLeft=leftSide+bottomTerm;
                        int distance=Integer.MAX_VALUE;
                        // An edge parallel to the line has equal values at both corners, so their
                        // XOR is not negative. The division by a zero dy or negDx is therefore
                        // never reached.
                        if((topLeft^topRight)<0)distance=Math.min(Integer.MAX_VALUE,Math.abs((topTerm+offset)/dy-x1)+Math.abs(top-y1));
                        if((bottomRight^bottomLeft)<0)distance=Math.min(distance,Math.abs((bottomTerm+offset)/dy-x1)+Math.abs(bottom-y1));
                        if((topRight^bottomRight)<0)distance=Math.min(distance,Math.abs(right-x1)+Math.abs(rightSide/negDx-y1));
                        if((topLeft^bottomLeft)<0)distance=Math.min(distance,Math.abs(left-x1)+Math.abs(leftSide/negDx-y1));
                        // Only whether some edge was crossed matters here, so hitRect and hitIndex
                        // end on the last matching sprite in index order.
                        if(distance<Integer.MAX_VALUE){
                            hitRect=box;
                            hitIndex=index;
                        }
                    }
                }
            }
        }
        if(hitRect!=null)return true;
        return false;
    }

    private static boolean matchesFilter(final Sprite sprite,final int filter){
        switch(filter){
            case 0:{
                return true;
            }
            case 1:{
                return sprite.type==2&&(sprite.params[1]==6&&sprite.state==0||sprite.params[3]==20);
            }
            case 2:{
                return sprite.type==2;
            }
            case 3:{
                return sprite.type==12||sprite.type==0||sprite.type==33||sprite.type==31||sprite.type==32
                        ||sprite.type==34||sprite.type==35||sprite.type==40
                        ||sprite.type==9&&sprite.state!=5&&sprite.state!=12||sprite.type==51
                        ||sprite.type==2&&sprite.params[3]==2||sprite.type==2&&sprite.params[3]==4
                        ||sprite.type==2&&sprite.params[3]==20||sprite.type==2&&sprite.params[3]==16
                        ||sprite.type==2&&sprite.params[1]==6&&sprite.state==0;
            }
            case 4:{
                return sprite.type==34;
            }
            case 5:{
                return sprite.type==12||sprite.type==0||sprite.type==9
                        ||sprite.type==2&&sprite.params[3]==2||sprite.type==2&&sprite.params[3]==4
                        ||sprite.type==2&&sprite.params[3]==20||sprite.type==2&&sprite.params[3]==16
                        ||sprite.type==2&&sprite.params[1]==6&&sprite.state==0;
            }
            case 6:{
                return sprite.type==34||sprite.type==40
                        ||sprite.type==2&&sprite.params[3]==0||sprite.type==2&&sprite.params[3]==1
                        ||sprite.type==2&&sprite.params[3]==2||sprite.type==2&&sprite.params[3]==4
                        ||sprite.type==2&&sprite.params[3]==20||sprite.type==2&&sprite.params[3]==16
                        ||sprite.type==2&&sprite.params[1]==6&&sprite.state==0;
            }
            case 7:{
                if(sprite.type==2){
                    // Keeps only type 2 sprites whose state flags, masked by progressFlags, have
                    // none of 0x80000, 0x400000 or 0x200000 set and whose params[1] is not 6.
                    final int flags=progressFlags&Sprite.stateFlags[sprite.params[5]][sprite.state];
                    return (flags&0x80000)==0&&(flags&0x400000)==0&&sprite.params[1]!=6&&(flags&0x200000)==0;
                }
                return false;
            }
            default:{
                return false;
            }
        }
    }

    private static void applyTextStyle(){
        Assets.setColor(textColor);
        Assets.setStyle(8);
    }

    private static void drawString(final int textId,final int x,final int y,final int anchor){
        Assets.drawText(Assets.getText(textId,textBuffer),x,y,anchor);
    }

    private static int drawWrappedText(final int textId,final int x,final int y,final int width,final int anchor){
        final short[]lines=Assets.wrapText(Assets.getText(textId,textBuffer),width);
        // The first entry of the wrap result is the line count, and the lines follow from index 1.
        // That count is returned.
        Assets.drawLines(Assets.getText(textId,textBuffer),lines,1,lines[0],x,y,anchor);
        return lines[0];
    }

    private static void moveMenuSelection(final int delta){
        // Adding menuItemCount keeps the remainder non-negative for steps down to -menuItemCount.
        // For example, 4 items, selection 0 and delta -1 give 3. A zero count throws
        // ArithmeticException.
        menuSelection=(delta+menuSelection+menuItemCount)%menuItemCount;
    }

    private static void drawMenu(final Painter painter,final int centerX){
        Assets.setFont(selectedFont);
        // Parsed as (25-height)>>1, which centres the selected font in a 25 px row. For example,
        // height 15 gives padding 5 and a first row at 130.
        final int padding=25-Assets.getFontHeight()>>1;
        int y=120+(padding<<1);
        Assets.setFont(menuFont);
        lastMenuCount=menuItemCount;
        lastMenuY=y;
        lastMenuSelection=menuSelection;
        for(int item=0;item<menuItemCount;++item){
            Assets.loadText(item,0,textBuffer);
            if(item==menuSelection){
                if(currentScreen==17){
                    drawHighlightBar(painter,0,y-padding,Screen.width);
                }else{
                    fillTranslucentRect(painter,-1435340174,centerX-(Screen.width>>1),y-padding,Screen.width,25);
                }
                Assets.setFont(selectedFont);
                Assets.drawText(textBuffer,centerX,y,1);
                Assets.setFont(menuFont);
            }else{
                Assets.drawText(textBuffer,centerX,y,1);
            }
            y+=25;
        }
        int highlightedButton=-1;
        if(currentScreen==17){
            highlightedButton=4;
        }
        drawButtons(painter,5,highlightedButton);
    }

    // flag 0x800 marks an image as needed, 0x1000 as loaded
    private static void selectImages(final int mode){
        // Needed flags are rebuilt from scratch on each call. Images 2, 17, 64 and 74 are needed
        // in every mode.
        loadCursor=0;
        imagesToLoad=0;
        for(int index=0;index<81;++index){
            Sprite2 image;
            if((image=images[index])!=null)
                image.flags&=~0x800;
        }
        images[2].flags|=0x800;
        images[17].flags|=0x800;
        images[64].flags|=0x800;
        images[74].flags|=0x800;
        if(mode==0){
            images[54].flags|=0x800;
            images[53].flags|=0x800;
        }else if(mode==1){
            images[54].flags|=0x800;
            images[53].flags|=0x800;
            images[61].flags|=0x800;
        }else if(mode==2){
            images[0].flags|=0x800;
            images[7].flags|=0x800;
            images[14].flags|=0x800;
            images[3].flags|=0x800;
            images[1].flags|=0x800;
            images[11].flags|=0x800;
            images[49].flags|=0x800;
            images[15].flags|=0x800;
            images[13].flags|=0x800;
            images[70].flags|=0x800;
            images[62].flags|=0x800;
            images[37].flags|=0x800;
            images[9].flags|=0x800;
            if((progressFlags&0x20)!=0)images[18].flags|=0x800;
            if(sprites!=null){
                for(int index=0;index<spriteCount;++index)
                    sprites[index].requestImages();
            }
            // A negative extraImage means there is no extra image.
            if(extraImage>=0)
                images[extraImage].flags|=0x800;
        }
        // Loaded images no longer needed are freed, and needed ones not yet loaded are counted.
        // Every image index in imageList must be non-null here.
        for(int index=0;index<imageList.length;index+=2){
            final Sprite2 image;
            if(((image=images[imageList[index+1]]).flags&0x800)==0){
                if((image.flags&0x1000)!=0)
                    image.clearData();
            }else if((image.flags&0x1000)==0){
                ++imagesToLoad;
            }
        }
    }

    private static void settle(){
        // Loads at most one image per call, so loading spreads over repeated calls until
        // loadCursor reaches the end of imageList.
        while(loadCursor<imageList.length){
            Sprite2 image;
            if(((image=images[imageList[loadCursor+1]]).flags&0x800)!=0&&(image.flags&0x1000)==0){
                image.loadSprite(imageList[loadCursor]);
                loadCursor+=2;
                break;
            }
            loadCursor+=2;
        }
        System.gc();
    }

    private static boolean isNotCompleted(final int bit){
        // Java takes shift counts modulo 32, so bit should be 0 to 31.
        if((completedMask&1<<bit)==0)
            return true;
        return false;
    }

    private static boolean isNotCollected(final int bit){
        if((collectedMask&1<<bit)==0)
            return true;
        return false;
    }
}
