/*
 * Parses a packed little-endian sprite resource into per-frame sizes, optional source regions,
 * solid colour frames, link entries that compose frames from cells, 5-byte animation records,
 * palettes and compressed pixel data, then turns that data into Images and draws animations. The
 * constructor runs parse, and buildImagesRange decodes frames through decodePixels using palette
 * row pal_y. releasePixelData then drops the source data, after which decodePixels yields nothing.
 * Drawing runs drawEntryGroup, drawFrame, drawEntry, drawCell, with mode, current_sid and the
 * static ox/oy carrying state between callers and draws.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Gauge {
	int[] palette;
	int iFrameCount;
	/**
	 * frame_size holds two unsigned bytes per frame, width then height; frame_x/frame_y are the
	 * frame's source offset inside a shared image.
	 */
	byte[] frame_x,frame_y,frame_size,frame_image_id,frame_type;
	/**
	 * Set only for frames whose type byte is -2, -7, -5 or -4; other entries stay 0.
	 */
	int[] nColor;
	/**
	 * Usually indexed palette*iFrameCount+frame; with flag 0x2 and not 0x4, drawCell indexes it by
	 * res_id alone.
	 */
	Image[] images;
	Image shadow_image;
	int iPalTotal, pal_width;
	/**
	 * Palette row read by decodePixels; changed only for the duration of buildImagesRange.
	 */
	private int pal_y;
	int iFlags; //0x2: image region, 0x4: frame_image_id, 0x100: link entries, 0x10000: animation frames, 0x1000000: palette and pixel data
	/**
	 * Per animation: nAnimFrameCount is its record count and iAnimFrameOff the index of its first
	 * 5-byte record in aAnimFrames.
	 */
	byte[] nAnimFrameCount;
	short[] iAnimFrameOff;
	byte[] frame_alpha;
	short iDataEncodeType;
	int iDecodeShift, iDecodeMask;
	byte[] pixels;
	/**
	 * Start of each frame's bytes in pixels, stored as short and read back with 0xffff, so offsets
	 * reach at most 65535.
	 */
	short[] iPixelOff;
	/**
	 * mode is compared to cell indices in drawEntry and also selects the special paths 10001 to
	 * 10003; idx0/idy0 and idx1/idy1 receive cell positions in 8.8 fixed point.
	 */
	int mode = -1, idx0, idy0, current_sid = -1, idx1, idy1;
	Gauge(){}
	/**
	 * Drops every parsed array and image but leaves iFrameCount, iFlags and iPalTotal as they
	 * were.
	 */
	final void clear(){
		frame_x=frame_y=frame_image_id=frame_type=frame_size=nLinkEntryCount=nLinkEntry=nAnimFrameCount=aAnimFrames=pixels=null;
		nColor=palette=null;
		nLinkEntryOff=iAnimFrameOff=iPixelOff=null;
		if(images!=null){
			for(int i=0;i<images.length;++i)
				images[i]=null;
		}
		images=null;
		frame_type=null;
		nColor=null;
		Level.collectGarbage();
		Thread.yield();
	}
	Gauge(byte[] a){
		// Any exception while parsing is discarded, so fields filled before the failure remain and
		// later ones stay null.
		try{ parse(a); } catch(Exception e){}
		Level.collectGarbage();
	}
	//SPR parse
	private void parse(byte[] spr_data){
		int pos=0;
		int temp;
		Level.collectGarbage();
		// The first two bytes are not used.
		pos+=2;
		iFlags=(spr_data[pos]     &0xff)+((spr_data[pos+1]&0xff)<<8)+((spr_data[pos+2]&0xff)<<16)+((spr_data[pos+3]&0xff)<<24);pos+=4;
		iFrameCount   =(spr_data[pos]&0xff)+((spr_data[pos+1]&0xff)<<8);     pos+=2;
		if(iFrameCount>0){
			if((iFlags&0x02)!=0){ //image region
				frame_x=new byte[iFrameCount];
				frame_y=new byte[iFrameCount];
			}
			if((iFlags&0x04)!=0)
				frame_image_id=new byte[iFrameCount];
			frame_size=new byte[iFrameCount<<1];
			for(int i=0;i<iFrameCount;++i){
				// A colour frame stores a type byte followed by a 4-byte colour; pos is stepped
				// back 5 so the shared code below starts again at the type byte.
				if(spr_data[pos]==-2||spr_data[pos]==-7||spr_data[pos]==-5||spr_data[pos]==-4){
					if(frame_type==null)
						frame_type=new byte[iFrameCount];
					if(nColor==null)
						nColor=new int[iFrameCount];
					frame_type[i]=spr_data[pos++];
					nColor[i]=(spr_data[pos++]&0xff)+((spr_data[pos++]&0xff)<<8)+((spr_data[pos++]&0xff)<<16)+((spr_data[pos++]&0xff)<<24);
					pos-=5;
				}
				// A -2 record is type, colour, width, height; any other record skips one byte,
				// then reads the image id and the x/y pair when their flags are set.
				if(spr_data[pos]==-2)
					pos+=5;
				else{
					pos+=1;
					if((iFlags&0x04)!=0){
						frame_image_id[i]=spr_data[pos++];
					}
					if((iFlags&0x02)!=0){
						frame_x[i]=spr_data[pos++];
						frame_y[i]=spr_data[pos++];
					}
				}
				frame_size[i*2]=spr_data[pos++];
				frame_size[i*2+1]=spr_data[pos++];
			}
		}
		// Link entries are 4 bytes each: cell index low 8 bits, signed x, signed y, flags; flags
		// bits 6-7 are cell index bits 8-9, bit 4 marks a nested frame, bits 0-3 a transform. Each
		// frame then has a count byte, a skipped byte and a 16-bit first-entry index.
		if((iFlags&0x100)!=0){
			temp=(spr_data[pos++]&0xff);temp+=(spr_data[pos++]&0xff)<<8;
			if(temp>0){
				nLinkEntry=new byte[temp<<2];
				System.arraycopy(spr_data, pos, nLinkEntry, 0, nLinkEntry.length);
				pos+=nLinkEntry.length;
			}
			temp=(spr_data[pos++]&0xff);temp+=(spr_data[pos++]&0xff)<<8;
			if(temp>0){
				nLinkEntryCount=new byte[temp];
				nLinkEntryOff=new short[temp];
				for(int i=0;i<temp;++i){
					nLinkEntryCount[i]=spr_data[pos++];
					pos+=1;
					nLinkEntryOff[i]=(short)((spr_data[pos++]&0xff)+((spr_data[pos++]&0xff)<<8));
				}
			}
		}
		// Animation records are 5 bytes: frame index low 8 bits, duration, x offset, y offset,
		// flags laid out as in link entries.
		if((iFlags&0x10000)!=0){
			temp=(spr_data[pos++]&0xff)+((spr_data[pos++]&0xff)<<8);
			if(temp>0){
				aAnimFrames=new byte[temp*5];
				System.arraycopy(spr_data,pos,aAnimFrames,0,aAnimFrames.length);
				pos+=aAnimFrames.length;
			}
			temp=(spr_data[pos++]&0xff)+((spr_data[pos++]&0xff)<<8);
			if(temp>0){
				nAnimFrameCount=new byte[temp];
				iAnimFrameOff=new short[temp];
				for(int i=0;i<temp;++i){
					nAnimFrameCount[i]=spr_data[pos++];
					pos+=1;
					iAnimFrameOff[i]=(short)((spr_data[pos++]&0xff)+((spr_data[pos++]&0xff)<<8));
				}
			}
		}
		// With no frames, nothing after the animation data is read.
		if(iFrameCount<=0){
			Level.collectGarbage();
			return;
		}
		// Without flag 0x1000000 the palette, pixel and alpha sections are all skipped.
		if((iFlags&0x01000000)==0)
			return;
		//read Palette
		{
		short format=(short)((spr_data[pos++]&0xff)+((spr_data[pos++]&0xff)<<8));
		//get pal count
		iPalTotal=spr_data[pos++]&0xff;
		pal_width=spr_data[pos++]&0xff;
		// Palettes are stored row after row, so palette i occupies pal_width entries from
		// i*pal_width.
		palette=new int[iPalTotal*pal_width];
		for(int i=0;i<iPalTotal;++i){
			if(format==-0x7778){
				//32-bit colors
				for(int j=0;j<pal_width;++j){
					int b;
					b=spr_data[pos++]&0xff;
					b|=(spr_data[pos++]&0xff)<<8;
					b|=(spr_data[pos++]&0xff)<<16;
					b|=(spr_data[pos++]&0xff)<<24;
					palette[i*pal_width+j]=b;
				}
			}
			else{
				//ARGB4444 expanded to 32-bit
				for(int j=0;j<pal_width;++j){
					int b,c;
					b=spr_data[pos++]&0xff;
					b|=(spr_data[pos++]&0xff)<<8;
					// Each 4-bit channel is written twice to fill 8 bits, so 0xF84C becomes
					// 0xFF8844CC.
					c=(b&0xf000)<<16;
					c|=(b&0xf000)<<12;
					c|=(b&0xf00)<<12;
					c|=(b&0xf00)<<8;
					c|=(b&0xf0)<<8;
					c|=(b&0xf0)<<4;
					c|=(b&0xf)<<4;
					c|=b&0xf;
					palette[i*pal_width+j]=c;
				}
			}
		}
		iDataEncodeType=(short)((spr_data[pos++]&0xff)+((spr_data[pos++]&0xff)<<8));
		if(iDataEncodeType==0x64f0){
			//each byte holds a palette index in the low bits and a run length above them
			int n=pal_width-1;
			iDecodeMask=1;
			iDecodeShift=0;
			while(n!=0){
				++iDecodeShift;
				iDecodeMask<<=1;
				n>>=1;
			}
			--iDecodeMask;
		}
		if(iFrameCount>0){
			iPixelOff=new short[iFrameCount];
			int totalPixelNum=0;
			// A first pass walks the length-prefixed blocks without moving pos, to size one shared
			// buffer and record each frame's offset; the second pass copies the blocks in.
			for(int i=pos,count=0;count<iFrameCount;++count){
				int len=(spr_data[i++]&0xff)+((spr_data[i++]&0xff)<<8);
				iPixelOff[count]=(short)totalPixelNum;
				i+=len;
				totalPixelNum+=len;
			}
			pixels=new byte[totalPixelNum];
			byte[] pixels=this.pixels;
			for(int i=0;i<iFrameCount;++i){
				temp=(spr_data[pos++]&0xff)+((spr_data[pos++]&0xff)<<8);
				System.arraycopy(spr_data,pos,pixels,0xffff&iPixelOff[i],temp);
				pos+=temp;
			}
		}
		}
		// A count byte, then (frame, alpha) pairs; entries still 0 afterwards, listed or not,
		// become -1, which is opaque.
		if((temp=(spr_data[pos++]&0xff))>0){
			frame_alpha=new byte[iFrameCount];
			for(int i=0;i<temp;++i){
				int dst_idx=spr_data[pos++]&0xff;
				frame_alpha[dst_idx]=(byte)(spr_data[pos++]&0xff);
			}
			for(int i=0;i<iFrameCount;++i)
				if(frame_alpha[i]==0)
					frame_alpha[i]=-1;
		}
		Level.collectGarbage();
	}
	//SPR CMD
	final void buildImages(int pal_start,int index_start,int index_end,int src_pal,boolean bFree){
		// Decodes with the same palette row it stores into.
		buildImagesRange(pal_start, pal_start, index_start, index_end, src_pal, bFree);
	}
	/**
	 * desPalIndex picks the image row written, palIndex the palette row decoded with;
	 * srcPalIndex>=0 first copies every reference from another row so frames outside the range
	 * stay filled; index_end -1 means the last frame.
	 */
	final void buildImagesRange(int desPalIndex,int palIndex,int index_start,int index_end,int srcPalIndex,boolean bFree){
		int[] pixels;
		int width,height,size;
		if(iFrameCount==0)
			return;
		if(index_end==-1)
			index_end=iFrameCount-1;
		if(images==null)
			images=new Image[iPalTotal*iFrameCount];
		if(srcPalIndex>=0)
			for(int i=0;i<=iFrameCount-1;++i)
				images[desPalIndex*iFrameCount+i]=images[srcPalIndex*iFrameCount+i];
		// pal_y is swapped in so decodePixels uses palIndex, then restored after the loop.
		int old=pal_y;pal_y=palIndex;
		Level.collectGarbage();
		for(int index=index_start;index<=index_end;++index){
			// Colour frames have no pixel data, so their slots are left as they were.
			if(frame_type!=null&&(frame_type[index]==-2||frame_type[index]==-7||frame_type[index]==-5||frame_type[index]==-4))
				continue;
			width=frame_size[index*2]&0xff; height=frame_size[index*2+1]&0xff;
			// After releasePixelData decodePixels returns null, so later calls leave slots
			// unchanged.
			if(width>0&&height>0&&(pixels=decodePixels(index))!=null){
				int j;
				size=width*height;
				if(frame_alpha!=null){
					for(j=0;j<size;++j){
						// 0xff00ff has alpha 0 and stays as a transparent key; other pixels get
						// the frame's alpha byte, since byte<<24 keeps only its low 8 bits in the
						// top byte.
						if(pixels[j]!=0xff00ff)
							pixels[j]=(pixels[j]&0xffffff)|(frame_alpha[index]<<24);
					}
				}
				images[desPalIndex*iFrameCount+index]=Image.createRGBImage(pixels,width,height,true);
			}
		}
		Level.collectGarbage();
		Thread.yield();
		pal_y=old;
		if(bFree)
			releasePixelData();
		Level.collectGarbage();
	}
	/**
	 * With bAll, loads images 0..dst_pal-1 from resource record 1 unless images already exist;
	 * otherwise loads only slot dst_pal, if empty, into an array of dst_pal+1 when none exists.
	 */
	final void loadImages(String fname,int dst_pal,boolean bAll){
		if(images!=null&&bAll)
			return;
		if(images==null)
			images=new Image[bAll?dst_pal:dst_pal+1];
		Level.openResource(fname);
		byte[] data=Level.readResource(1);
		if(bAll){
			for(int i=0;i<dst_pal;++i)
				images[i]=Level.loadFrameImage(data,i);
		}
		else{
			if(images[dst_pal]==null)
				images[dst_pal]=Level.loadFrameImage(data,dst_pal);
		}
	}
	final void buildShadow(int index){
		// Built once; later calls do nothing whatever index is passed. Pixel data must still be
		// held, because decodePixels returns null after releasePixelData.
		if(shadow_image==null){
			int[] src_pixels,dst_pixels;
			int width,height,skew,y_off;
			width=frame_size[index*2]&0xff;
			height=frame_size[index*2+1]&0xff;
			if(width<=0||height<=0)
				return;
			dst_pixels=new int[(src_pixels=decodePixels(index)).length];
			// Rows are squashed to 78% and pushed down by 22% of the height, so at height 50 row 0
			// lands on row 11 and row 49 on row 49.
			y_off=22*height/100;
			for(int y0=0;y0<height;++y0){
				//slant grows toward the top rows
				skew=(height-y0)*((height-y0)*6/height);
				for(int x=0;x<width;++x){
					int x0=(100*x+skew-2*x*skew/width)/100;
					dst_pixels[(78*y0/100+y_off)*width+x0]=src_pixels[x+y0*width];
				}
			}
			// Pixels never written are 0 and become the 0xff00ff key, which processAlpha shows as
			// transparent.
			for(int y=0;y<width*height;++y){
				if(dst_pixels[y]==0||dst_pixels[y]==0xff00ff)
					dst_pixels[y]=0xff00ff;
			}
			shadow_image=Image.createRGBImage(dst_pixels,width,height,true);
		}
	}
	final void clearImage(int index){
		if(images==null||images[index]==null)
			return;
		images[index]=null;
	}
	/**
	 * Does nothing until images exists; frame src_index of record index goes to slot
	 * dst_pal*iFrameCount+ctn_index.
	 */
	final void loadImage(String fname,int index,int src_index,int dst_pal,int ctn_index){
		byte[] data;
		if(images==null)
			return;
		Level.openResource(fname);
		data=Level.readResource(index);
		images[dst_pal*iFrameCount+ctn_index]=Level.loadFrameImage(data,src_index);
	}
	/**
	 * Copies index_end-dst_start+1 slots from source slot index_start onward; dst_start 2,
	 * index_end 5, index_start 10 copies slots 10..13 into 2..5.
	 */
	public final void copyImages(int sid_src,int dst_start,int index_end,int index_start){
		if(iFrameCount==0)
			return;
		if(images==null)
			images=new Image[iPalTotal*iFrameCount];
		if(Level.sprites[sid_src].images==null)
			return;
		if(index_end==-1)
			index_end=iFrameCount-1;
		// Copies index_end-dst_start+1 references, sharing the Image objects.
		for(int i=0;i<=index_end-dst_start;++i){
			images[dst_start+i]=Level.sprites[sid_src].images[index_start+i];
		}
	}
	/**
	 * Built images stay; only rebuilding needs the dropped data.
	 */
	public final void releasePixelData(){
		pixels=null;
		iPixelOff=null;
		palette=null;
	}
	public final void clearImages(){
		if(images!=null){
			for(int i=0;i<images.length;++i)
				images[i]=null;
		}
	}
	/**
	 * Here index_end is exclusive and -1 means iFrameCount, unlike the inclusive end in
	 * buildImagesRange.
	 */
	public final void clearImageRange(int desPalIndex_start,int index_start,int index_end){
		if(index_end==-1)
			index_end=iFrameCount;
		if(images==null)
			return;
		for(int index=index_start;index<index_end;++index){
			if(images[desPalIndex_start*iFrameCount+index]!=null){
				images[desPalIndex_start*iFrameCount+index]=null;
			}
		}
	}
	short[] nLinkEntryOff;
	byte[] nLinkEntry,nLinkEntryCount;
	byte[] aAnimFrames;
	//SPR functions to Parse animation data
	final int getFrameTime(int aid,int aframe){
		// Byte 1 of the record is the duration, read unsigned.
		return aAnimFrames[5*(iAnimFrameOff[aid]+aframe)+1]&0xff;
	}
	final int getGroupSize(int aid){
		return nAnimFrameCount[aid]&0xff;
	}
	final int getGroupLength(int aid)
	{
		int w=0;
		// Durations 3, 4 and 5 give 12.
		for(int i=0;i<(nAnimFrameCount[aid]&0xff);++i)
			w+=getFrameTime(aid,i);
		return w;
	}
	final int findFrameIndex(int aid,int x){
		int w;
		int i;
		// Scans for the record whose window [w, w+time) holds x; with times 3,4,5 and x=5 it
		// returns 1, and an x below 0 or at least the total returns the group size.
		for(i=w=0;i<(nAnimFrameCount[aid]&0xff)&&(x<w||x>=w+getFrameTime(aid, i));w+=getFrameTime(aid, i++));
		return i;
	}
	/**
	 * Shared 8.8 fixed-point origin written by applyFrameOrigin.
	 */
	static int ox,oy;
	/**
	 * Uses the group's last record; oy starts at its negated y offset, then the first-level entry
	 * of cell 168 sets ox (negated when dir bit 0 is set) and lowers oy. Without such an entry ox
	 * keeps its old value and oy is left unshifted.
	 */
	final void applyFrameOrigin(int aid,int dir){
		int last=getGroupSize(aid)-1;
		int off=5*(iAnimFrameOff[aid]+last);
		int index=aAnimFrames[off]&0xff;
		oy=-aAnimFrames[off+3];
		index|=(aAnimFrames[off+4]&0xC0)<<2;
		for(int i=0;i<(nLinkEntryCount[index]&0xff);++i){
			int nSpriteEntityOff=(nLinkEntryOff[index]+i)<<2;
			int flags=nLinkEntry[nSpriteEntityOff+3]&0xff;
			if(((nLinkEntry[nSpriteEntityOff]&0xff)|((flags&0xC0)<<2))==168){
				ox=(dir&1)!=0?-nLinkEntry[nSpriteEntityOff+1]:nLinkEntry[nSpriteEntityOff+1];
				oy-=nLinkEntry[nSpriteEntityOff+2];
				ox<<=8;
				oy<<=8;
			}
		}
	}
	final void drawEntryGroup(Graphics g,int aid,int aframe,int xDraw,int yDraw,int dir,int off_x,int off_y,int res_id,int ctn_index){
		// aid becomes the record's byte offset and aframe is reused below for the vertical offset.
		aid=iAnimFrameOff[aid]+aframe;
		aid*=5;
		int sid,dx;
		int acf=aAnimFrames[aid]&0xff;
		sid=acf|((aAnimFrames[aid+4]&0xC0)<<2);
		// dir bits 0 and 1 mirror the record's x and y offsets; the frame is drawn with dir XORed
		// with the record's transform bits.
		dx=(dir&1)!=0?off_x+aAnimFrames[aid+2]:off_x-aAnimFrames[aid+2];
		aframe=(dir&2)!=0?off_y+aAnimFrames[aid+3]:off_y-aAnimFrames[aid+3];
		drawFrame(g,sid,xDraw-dx,yDraw-aframe,dir^(aAnimFrames[aid+4]&0xf),dx,aframe,res_id,ctn_index);
	}
	/**
	 * Returns (record x offset + x of the first cell-168 entry) << 8, as + binds tighter than <<,
	 * or 0 when no entry has cell 168.
	 */
	public final int getAnchorX(int aid,int aframe){
		int i;
		aid=iAnimFrameOff[aid]+aframe;
		aid*=5;
		i=aAnimFrames[aid]&0xff;
		aframe=aAnimFrames[aid+2];
		i=i|((aAnimFrames[aid+4]&0xC0)<<2);
		for(int j=0;j<(nLinkEntryCount[i]&0xff);++j){
			int k=nLinkEntryOff[i]+j<<2;
			int flags=nLinkEntry[k+3]&0xff;
			if(((nLinkEntry[k]&0xff)|((flags&0xC0)<<2))==168){
				return aframe+nLinkEntry[k+1]<<8;
			}
		}
		return 0;
	}
	public final int getAnchorY(int aid,int aframe){
		int i;
		aid=iAnimFrameOff[aid]+aframe;
		aid*=5;
		i=aAnimFrames[aid]&0xff;
		aframe=aAnimFrames[aid+3];
		i=i|((aAnimFrames[aid+4]&0xC0)<<2);
		for(int j=0;j<(nLinkEntryCount[i]&0xff);++j){
			int k=nLinkEntryOff[i]+j<<2;
			int flags=nLinkEntry[k+3]&0xff;
			if(((nLinkEntry[k]&0xff)|((flags&0xC0)<<2))==168){
				return aframe+nLinkEntry[k+2]<<8;
			}
		}
		return 0;
	}
	/**
	 * Entries are drawn in stored order, so later entries cover earlier ones.
	 */
	final void drawFrame(Graphics g,int aframe,int xDraw,int yDraw,int dir,int off_x,int off_y,int res_id,int ctn_index){
		int i=nLinkEntryCount[aframe]&0xff;
		for(int j=0;j<i;++j){
			drawEntry(g,aframe,j,xDraw,yDraw,dir,off_x,off_y,res_id,ctn_index);
		}
	}
	final int getCellWidth(int sid){
		// The shift applies after the addition, so this is the first entry's byte offset; only the
		// low 8 cell bits are used.
		int i=nLinkEntryOff[sid]+0<<2;
		i=nLinkEntry[i]&0xff;
		return frame_size[i<<1]&0xff;
	}
	final int getCellHeight(int sid){
		int i=nLinkEntryOff[sid]+0<<2;
		i=nLinkEntry[i]&0xff;
		return frame_size[(i<<1)+1]&0xff;
	}
	void drawEntry(Graphics g,int aframe,int cid,int xDraw,int yDraw,int dir,int off_x,int off_y,int res_id,int ctn_index){
		int off=nLinkEntryOff[aframe]+cid<<2;
		int flags=nLinkEntry[off+3]&0xff;
		int i=(nLinkEntry[off]&0xff)|((flags&0xC0)<<2);
		// dir bit 0 mirrors the entry's x offset, bit 1 its y offset.
		int x=(dir&1)!=0?xDraw-nLinkEntry[off+1]:xDraw+nLinkEntry[off+1];
		int y=(dir&2)!=0?yDraw-nLinkEntry[off+2]:yDraw+nLinkEntry[off+2];
		// Mode 10002 draws frames Level.cellZeroFrame and Level.cellOneFrame of sprite 33 in place of cells 0 and 1; mode
		// 10003 draws sprite 33's shadow for every entry.
		if(mode==10002){
			Object o=null;
			Gauge frames=Level.sprites[33];
			if(i==0){
				frames.drawFrame(g,Level.cellZeroFrame,x,y,dir,off_x,off_y,res_id,ctn_index);
				return;
			}
			else if(i==1){
				frames.drawFrame(g,Level.cellOneFrame,x,y,dir,off_x,off_y,res_id,ctn_index);
				return;
			}
		}
		else if(mode==10003){
			Object o=null;
			g.drawImage(Level.sprites[33].shadow_image,x,y,dir);
			return;
		}
		// Flag 0x10 makes the entry a nested frame, drawn at the entry position with the combined
		// transform.
		if((flags&0x10)!=0){
			drawFrame(g,i,x,y,dir^(flags&0xf),off_x,off_y,res_id,ctn_index);
			return;
		}
		// Mirrored cells are placed by their far edge, so the cell's size is subtracted.
		if((dir&1)!=0)
			x-=frame_size [i<<1]&0xff;
		if((dir&2)!=0)
			y-=frame_size [(i<<1)+1]&0xff;
		if(i==mode){
			// idy0 is yDraw-y while idy1 below is y-yDraw; with mode 6 and a target or money-ball
			// cell set, sprite 7's cell replaces this one and the setting is cleared once
			// Level.finished is true.
			idx0=x-xDraw<<8;
			idy0=yDraw-y<<8;
			if(Fighter.targetFlag>=0&&mode==6){
				Level.sprites[7].drawCell(g,Fighter.targetFlag,x,y,dir^(flags&0xf),0,-1);
				if(Level.finished==true)
					Fighter.targetFlag=-1;
				
				return;
			}
			else if(Entity.moneyBallCell>=0&&mode==6){
				Level.sprites[7].drawCell(g,Entity.moneyBallCell,x,y,dir^(flags&0xf),0,-1);
				if(Level.finished==true)
					Entity.moneyBallCell=-1;
				return;
			}
		}
		else if(i==current_sid&&current_sid==1){
			// Only the position is recorded; this cell is not drawn.
			idx1=x-xDraw<<8;
			idy1=y-yDraw<<8;
			return;
		}
		drawCell(g,i,x,y,dir^(flags&0xf),res_id,ctn_index);
	}
	private void drawCell(Graphics g,int index,int x,int y,int dir,int res_id,int ctn_index){
		int width,height,transform;
		Image image;
		if(ctn_index>=0){
			// ctn_index selects a copy of a cell block: mode 10001 remaps cells 3..14 in blocks of
			// 12, other modes cells 8..17 in blocks of 10, so ctn_index 2 turns cell 9 into 29.
			if(mode==10001){
				if(index>=3&&index<15){
					index=3+ctn_index*12+(index-3);
				}
			}
			else{
				if(index>=8&&index<18){
					index=8+ctn_index*10+(index-8);
				}
			}
		}
		width=frame_size[index<<1]&0xff;
		height=frame_size[(index<<1)+1]&0xff;
		// Zero-sized cells are skipped except -7 colour frames.
		if((width<=0||height<=0)&&(frame_type==null||frame_type[index]!=-7))
			return;
		int x_start=0,y_start=0;
		// Both starts are 0 here; they are set later as the source region offset.
		x+=x_start;
		y+=y_start;
				if(frame_type!=null&&(frame_type[index]==-2||frame_type[index]==-7||frame_type[index]==-5||frame_type[index]==-4)){
					// Colour frames that are not opaque go through Level.fillBox; dir bit 4 swaps
					// width and height.
					if(frame_alpha!=null&&(frame_alpha[index]&0xff)!=255){
						Level.fillBox(nColor[index],x,y,width,height);
						return;
					}
					g.setColor(nColor[index]);
					if((dir&0x4)!=0)
						g.fillRect(x,y,height,width);
					else
						g.fillRect(x,y,width,height);
					return;
				}
		// An image id up to 2 draws from a shared image at frame_x/frame_y; as a signed byte,
		// negative ids also qualify.
		boolean bDrawTileImg=(iFlags&0x04)!=0&&frame_image_id[index]<=2;
		if((iFlags&0x02)!=0&&(iFlags&0x04)==0)
			image=this.images[res_id];
		else{
			if(images==null)
				image=null;
			else if(bDrawTileImg)
				image=this.images[res_id*iFrameCount+frame_image_id[index]];
			else
				image=this.images[res_id*iFrameCount+index];
		}
		if(image==null)
			return;
		if(((iFlags&0x02)!=0&&(iFlags&0x04)==0)||(bDrawTileImg)){
			x_start=frame_x[index]&0xff;
			y_start=frame_y[index]&0xff;
		}
		else{
			// The whole image is drawn, so its own size replaces frame_size.
			width=image.getWidth();
			height=image.getHeight();
		}
		//rotate
		switch(dir){
			case 1:
				transform=2;
				break;
			case 2:
				transform=1;
				break;
			case 3:
				transform=3;
				break;
			case 4:
				transform=5;
				break;
			case 5:
				transform=4;
				break;
			case 6:
				x+=width-height;
				transform=7;
				break;
			case 7:
				transform=6;
				break;
			default:
				transform=0;
		}
		g.drawRegion(image,x_start,y_start,
				  width,height,transform,x,y,0);
	}
	private int[] decodePixels(int index){
		if(pixels==null||iPixelOff==null)
			return null;
		int[] pixels;
		int width,height;
		width=frame_size [index<<1]&0xff;
		height=frame_size [(index<<1)+1]&0xff;
		int i,j,size;
		pixels=new int[size=width*height];
		// Base of the palette row chosen by pal_y.
		i=pal_y*pal_width;
		byte[] data=this.pixels;
		int data_off=iPixelOff[index]&0xffff;
		j=0;
		if(iDataEncodeType==0x64f0){
			while(j<size){
				int off=data[data_off++]&0xff;
				int color=palette[i+(off&iDecodeMask)];
				int iRun=off>>iDecodeShift;
				// iRun-->=0 runs iRun+1 times, so the bits above the index hold run length minus
				// one; with shift 4, byte 0x23 writes palette entry 3 three times.
				while(iRun-->=0){
					pixels[j++]=color;
				}
			}
		}
		else if(iDataEncodeType==0x27f1){
			while(j<size){
				int off=data[data_off++]&0xff;
				// A byte above 0x7f starts a run of byte-0x80 pixels of the next byte's colour, so
				// 0x85 0x02 writes entry 2 five times; smaller bytes are single literal indices.
				if(off>0x7f){
					int color=palette[i+(data[data_off++]&0xff)];
					for(off-=0x80;off>0;--off)
						pixels[j++]=color;
				}
				else
					pixels[j++]=palette[i+off];
			}
		}
		// With any other encoding type the array comes back all zero.
		return pixels;
	}
}
