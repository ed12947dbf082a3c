/*
 * Runs small bytecode scripts as cooperative, stack-based tasks. loadScript copies a script into
 * one of 255 storage slots and keeps the used slots sorted by the script's 16-bit id, so findSlot
 * can binary-search them. startScript and the RUN and START opcodes turn a script into a frame: an
 * int array holding header cells, locals and an operand stack, listed by handle in frameIds. Each
 * runFrames call is one pass: it fills holes in that list, skips paused, waiting or sleeping
 * frames, and runs the rest until each yields, sleeps or ends. Host commands go through
 * ScriptHost, which reads operands back with readByte, readShort and readInt and answers with
 * pushValue while the pass runs.
 */
package unnamed;

public final class ActionVm {

    /**
     * Bits compared with errorState when an unknown opcode is reported; with bit 0x1 set the
     * report is printed.
     */
    private static int DEBUG_FLAGS = 0x1f;

    /**
     * Caps the script table, the frame table and the length of the frameIds run list.
     */
    public static final int MAX_SCRIPTS = 255;
    /**
     * Bits of vmFlags. With VM_STATE_RUNNING set a frame executes one instruction per pass.
     * VM_STATE_SCRIPTFINISHED is held while runFrames is inside a pass, and it makes nested calls
     * return at once.
     */
    private static final int VM_STATE_RUNNING = 0x1;
    private static final int VM_STATE_SCRIPTFINISHED = 0x2;

    /**
     * Frame FLAGS bits: SUSPEND sets 0x1 and RESUME clears it, and 0x2 marks a frame waiting on a
     * child it made with RUN. In FLAGS, 0x4 marks a timed sleep and 0x8 a pass-counted sleep. The
     * same bits in vmFlags mean that a frame was created and that the frame being run was
     * destroyed.
     */
    public static final int FRAME_PAUSED = 0x0000001;
    public static final int FRAME_WAIT = 0x0000002;
    public static final int FRAME_RETVAL = 0x0000004;
    public static final int FRAME_JOINED = 0x0000008;
    
    private static final int ERROR_INSTR_NOT_IMPLEMENTED = 1;
    
    /**
     * A frame is an int array: these nine header cells, then script[7] + script[8] locals starting
     * at index 9, then the operand stack. IDX is the byte offset of the next instruction and
     * SCRIPT the script's storage slot. SLOT is the frame's position in frameIds, CPID its own
     * handle and RETFRAME the parent's handle or -1. EXTRA holds a sleep deadline or pass count.
     * SSTART is the stack base and STOP the top index, SSTART - 1 when empty.
     */
    public static final int STACK_FRAME_LENGTH = 9;
    public static final int STACK_FRAME_OFFSET_IDX = 0;
    public static final int STACK_FRAME_OFFSET_SCRIPT = 1;
    public static final int STACK_FRAME_OFFSET_SLOT = 2;
    public static final int STACK_FRAME_OFFSET_CPID = 3;
    public static final int STACK_FRAME_OFFSET_RETFRAME = 4;
    public static final int STACK_FRAME_OFFSET_FLAGS = 5;
    public static final int STACK_FRAME_OFFSET_EXTRA = 6;
    public static final int STACK_FRAME_OFFSET_SSTART = 7;
    public static final int STACK_FRAME_OFFSET_STOP = 8;
    /**
     * Indexed by storage slot. scriptOrder lists the used slots sorted by script id; only its
     * first scriptCount entries are valid.
     */
    private byte[][] scripts;
    private int[] scriptOrder;
    private int scriptCount;
    /**
     * Last slot handed out; the search for a free slot starts just after it.
     */
    private int lastScriptSlot;
    /**
     * Indexed by the low 16 bits of a frame handle.
     */
    private int[][] frames;
    /**
     * Frame handles in the order runFrames visits them; destroyed entries become -1 until a later
     * pass fills the hole. frameTop counts entries including holes, while frameCount counts live
     * frames.
     */
    private int[] frameIds;
    private int frameCount;
    private int frameTop;
    /**
     * Goes into the high 16 bits of each new handle, so an old handle for a reused frame slot no
     * longer matches and getFrame rejects it.
     */
    private int frameSerial;
    private int lastFrameSlot;
    private int vmFlags;
    /**
     * Shared by every frame through PUSHG and POPG.
     */
    private int[] globals;
    private int globalCount;
    /**
     * True when the current host command reads its operands from the code bytes, false when it
     * pops them.
     */
    private boolean argsInline;
    /**
     * Frame being run; set only inside a runFrames pass and null otherwise.
     */
    private int[] currentFrame;
    private ScriptHost host;
    private int errorState;
    
    /**
     * Mnemonics indexed by opcode value: entry n names the instruction handled as case n in
     * runFrames, e.g. entry 0x17 is RUN.
     */
    private static final String[] opcodes = {
        "NOP     ",
        "PUSH8   ",
        "PUSH16  ",
        "PUSH32  ",
        "PUSHL   ",
        "POPL    ",
        "PUSHG   ",
        "POPG    ",
        
        "POP     ",
        
        "ADD     ",
        "SUB     ",
        "MUL     ",
        "DIV     ",
        "MOD     ",
        
        "JZ      ",
        "JNZ     ",
        "JMP     ",
        
        "CMPG    ",
        "CMPGE   ",
        "CMPL    ",
        "CMPLE   ",
        "CMPE    ",
        "CMPNE   ",
        
        "RUN     ",
        "START   ",
        
        "CUINVOKE",
        "UINVOKE ",
        "PAUSE   ",
        "RET     ",
        "NOP     ",
        "WAIT    ",
        "UGET    ",
        "USET    ",
        
        "PRINT   ",
        "PRINTST ",
        
        "BAND    ",
        "BOR     ",
        "BNOT    ",
        "BXOR    ",
        "XOR     ",
        "NOT     ",
        "SHL     ",
        "SHR     ",
        
        "SUSPEND ",
        "SLEEP   ",
        "SLEEPF  ",
        "SWITCH  ",
        "RESUME  ",
        "KILL    ",
        
        "GETCPID "
    };
    
    /**
     * Three globals start at 0 and both tables start empty; setHost must be called before any
     * script reaches a host opcode.
     */
    public ActionVm() {
        vmFlags = 0;
        globalCount = 3;
        globals = globalCount > 0 ? new int[globalCount] : null;
        
        host = null;
        
        initScripts();
        initFrames();
    }

    /**
     * Binary search over scriptOrder by signed 16-bit id; returns the storage slot, not the sorted
     * position, or -1 when absent.
     */
    private int findSlot(int id) {
        int i = 0;
        int j = scriptCount - 1;
        for (i = 0; i <= j;) {
            int k = i + ((j - i) / 2);
            int scriptId = getScriptId(k);
            if (id < scriptId) {
                j = k - 1;
                continue;
            }
            if (id > scriptId) {
                i = k + 1;
                continue;
            }
            return scriptOrder[k];
        }

        return -1;
    }
    
    /**
     * i is a position in sorted order; the id is bytes 1 and 2 of the script, read as a signed
     * short.
     */
    private int getScriptId(int i) {
        byte[] s = scripts[scriptOrder[i]];
        return makeShort(s[STACK_FRAME_OFFSET_SCRIPT], s[STACK_FRAME_OFFSET_SLOT]);
    }
    
    /**
     * Returns null when the slot is empty or holds a newer frame whose handle differs in the
     * serial half.
     */
    private int[] getFrame(int id) {
        int[] frame = frames[id & 0xffff];
        if (frame != null && frame[STACK_FRAME_OFFSET_CPID] == id) {
            return frame;
        }
        return null;
    }
    
    /**
     * Byte 0 must be 3 and the id must be new, else -1 is returned. The scan stops at the first
     * larger id, which is where the new slot goes in scriptOrder so the list stays sorted. Returns
     * the script id.
     */
    public final int loadScript(byte[] s) {
        if (s[0] != 3)
            return -1;
        int scriptId = makeShort(s[STACK_FRAME_OFFSET_SCRIPT], s[STACK_FRAME_OFFSET_SLOT]);
        int i = 0;
        for (; i < scriptCount; i++) {
            int idAtI = getScriptId(i);
            boolean dropScript = scriptId == idAtI;
            if (dropScript)
                return -1;
            if (scriptId < idAtI)
                break;
        }

        // Read unsigned, so bytes 0x80 0x00 give 32768 rather than a negative length.
        int len = makeShort(s[3], s[4]) & 0xffff;
        byte[] script = new byte[len];
        System.arraycopy(s, 0, script, 0, len);
        int slot = lastScriptSlot;
        do slot = (slot + 1) % MAX_SCRIPTS;
        while (scripts[slot] != null);

        lastScriptSlot = slot;
        scripts[slot] = script;
        // Shifts later entries up one place to open position i.
        for (int j = scriptCount; j > i;)
            scriptOrder[j] = scriptOrder[--j];

        scriptOrder[i] = slot;
        scriptCount++;
        return scriptId;
    }

    /**
     * Frees every slot along with its frames and restarts the free-slot search at slot 0.
     */
    public final void unloadAll() {
        for (int i = 0; i < MAX_SCRIPTS; i++)
            if (scripts[i] != null)
                releaseSlot(i);

        lastScriptSlot = -1;
    }

    public final void unloadScript(int id) {
        releaseSlot(findSlot(id));
    }

    /**
     * Destroys every frame still running the script in slot i, then removes the slot from
     * scriptOrder; out-of-range or empty slots are ignored.
     */
    private void releaseSlot(int i) {
        if ((i < 0) || (i >= MAX_SCRIPTS)) {
            return;
        }
        if (scripts[i] == null) {
            return;
        }

        byte[] script = scripts[i];
        int scriptId;
        if (script == null)
            scriptId = -1;
        else
            scriptId = makeShort(scripts[i][STACK_FRAME_OFFSET_SCRIPT], scripts[i][STACK_FRAME_OFFSET_SLOT]);
        
        int id;
        // findSlot yields slot i again, and frames store the storage slot in SCRIPT, so that is
        // what they are matched against.
        if ((id = findSlot(scriptId)) != -1 && frameCount != 0) {
            for (int k = 0; k < frameTop; k++) {
                if (frameIds[k] != -1) {
                    int ich_b = frameIds[k] & 0xffff;
                    if (frames[ich_b][STACK_FRAME_OFFSET_SCRIPT] == id) {
                        destroyFrame(frames[ich_b][STACK_FRAME_OFFSET_CPID]);
                    }
                }
            }
        }

        // Closes the gap in scriptOrder by moving later entries down one place.
        for (int k = 0; k < scriptCount; k++) {
            if (scriptOrder[k] != i)
                continue;
            while (k < scriptCount - 1) {
                scriptOrder[k] = scriptOrder[k + 1];
                k++;
            }
            break;
        }
        scriptCount--;
        scripts[i] = null;
    }

    private void initScripts() {
        scripts = new byte[MAX_SCRIPTS][];
        for (int i = 0; i < MAX_SCRIPTS; i++)
            scripts[i] = null;
        scriptOrder = new int[MAX_SCRIPTS];
        scriptCount = 0;
        lastScriptSlot = -1;
    }

    private void initFrames() {
        frames = new int[MAX_SCRIPTS][];
        for (int i = 0; i < MAX_SCRIPTS; i++)
            frames[i] = null;

        frameIds = new int[MAX_SCRIPTS];
        frameTop = 0;
        frameCount = 0;
        lastFrameSlot = -1;
        frameSerial = 0;
    }

    /**
     * Starts a top-level frame with no parent; returns the new handle, or -1 if the id is unknown
     * or the run list is full.
     */
    public final int startScript(int id, int args[], int arg_count) {
        return createFrame(findSlot(id), -1, args, arg_count);
    }

    /**
     * id is a storage slot and joined_id the parent's handle or -1. Header bytes 5-6 give the
     * stack room and bytes 7 and 8 two counts of local cells; execution starts at byte 9, after
     * those header bytes. For example, room 4 with counts 2 and 1 gives 9 + 7 = 16 cells: locals 9
     * to 11, stack base 12, STOP 11.
     */
    private int createFrame(int id, int joined_id, int args[], int arg_count) {
        if (id < 0 || id >= MAX_SCRIPTS) {
            return -1;
        }
        if (scripts[id] == null) {
            return -1;
        }
        // Limits the run list, holes included, to MAX_SCRIPTS entries.
        if (frameTop >= MAX_SCRIPTS) {
            return -1;
        }
        byte script[] = scripts[id];
        int frameSlotCount = makeShort(script[5], script[6]) + script[7] + script[8];

        int frameId = lastFrameSlot;
        do
            frameId = (frameId + 1) % MAX_SCRIPTS;
        while (frames[frameId] != null);

        lastFrameSlot = frameId;
        frames[frameId] = new int[STACK_FRAME_LENGTH + frameSlotCount];
        // The frame slot goes in the low 16 bits and the serial in the high 16; slot 5 with serial
        // 2 gives 0x00020005.
        int fid = (frameId & 0xffff) | ((frameSerial++ & 0xffff) << 16);
        int ofs_frames = frameTop;
        frameIds[ofs_frames] = fid;
        frameTop++;
        frameCount++;
        int[] frame = frames[frameId];
        frame[STACK_FRAME_OFFSET_IDX] = STACK_FRAME_LENGTH;
        frame[STACK_FRAME_OFFSET_SCRIPT] = id;
        frame[STACK_FRAME_OFFSET_SLOT] = ofs_frames;
        frame[STACK_FRAME_OFFSET_CPID] = fid;
        frame[STACK_FRAME_OFFSET_RETFRAME] = joined_id;
        frame[STACK_FRAME_OFFSET_FLAGS] = 0x0;
        frame[STACK_FRAME_OFFSET_EXTRA] = 0;
        frame[STACK_FRAME_OFFSET_SSTART] = STACK_FRAME_LENGTH + script[7] + script[8];
        frame[STACK_FRAME_OFFSET_STOP] = frame[STACK_FRAME_OFFSET_SSTART] - 1;
        if (args != null)
            for (int i = 0; i < arg_count; i++)
                frame[STACK_FRAME_LENGTH + i] = args[i];

        // Tells runFrames that frameTop grew during the pass.
        vmFlags |= 0x4;
        return fid;
    }
    
    /**
     * Drops all frames at once without destroyFrame's child and parent handling; frameTop 0 leaves
     * the old frameIds entries unused.
     */
    public final void clearFrames() {

        for (int i = 0; i < MAX_SCRIPTS; i++) {
            if (frames[i] != null) {
                frames[i] = null;
            }
        }
        frameTop = 0;
        frameCount = 0;
        lastFrameSlot = -1;
    }
    
    /**
     * Ends one frame by handle and ignores stale or -1 handles. It removes the run-list entry and
     * ends any child this frame was waiting on. It then hands the first script[7] locals back to
     * the parent, pushing local 0 first so the last one ends on top.
     */
    private void destroyFrame(int id) {
        if ((id == -1))
            return;
        int slot = id & 0xffff;
        int frame[] = frames[slot];
        if (frame == null || frame[STACK_FRAME_OFFSET_CPID] != id)
            return;
        frameIds[frame[STACK_FRAME_OFFSET_SLOT]] = -1;
        frameCount--;
        // A RUN child's slot is kept in the high 16 bits of FLAGS, and that child is ended too.
        if ((frame[STACK_FRAME_OFFSET_FLAGS] & 0x2) != 0) {
            int j = frame[STACK_FRAME_OFFSET_FLAGS] >> 16;
            int[] k;
            if ((k = frames[j]) != null) {
                destroyFrame(k[STACK_FRAME_OFFSET_CPID]);
            }
        }
        if (frame[STACK_FRAME_OFFSET_RETFRAME] != -1) {
            int[] t = getFrame(frame[STACK_FRAME_OFFSET_RETFRAME]);
            if (t != null) {
                t[STACK_FRAME_OFFSET_FLAGS] &= ~0x2;
                byte lstack = scripts[frame[STACK_FRAME_OFFSET_SCRIPT]][7];
                for (int i = 0; i < lstack; i++) {
                    push(t, frame[STACK_FRAME_LENGTH + i]);
                }

            }
        }
        // Lets runFrames stop executing a frame that ended during its own slice, e.g. through KILL
        // or a host command.
        if (frames[slot] == currentFrame)
            vmFlags |= 0x8;
        frames[slot] = null;
    }

    public final void resetGlobals() {
        if (globals != null)
            for (int i = 0; i < globalCount; i++)
                globals[i] = 0x0;
    }
    
    /**
     * Each live frame runs from its saved IDX until it yields. The loop rereads frameTop, so
     * frames appended during the pass are reached in the same pass.
     */
    public final void runFrames() {
        
        // Returns at once when called from inside a host callback during a pass.
        if ((vmFlags & VM_STATE_SCRIPTFINISHED) != 0)
            return;
        if (frameCount <= 0)
            return;
        vmFlags |= VM_STATE_SCRIPTFINISHED;
        vmFlags &= ~FRAME_RETVAL;
        int newFrameTop = frameTop;
        // Holes are filled from the tail as the loop meets them. With [A, -1, B, -1] and frameTop
        // 4, at i 1 B moves to index 1 and its SLOT becomes 1. At i 2 nothing live is left above,
        // so frameTop becomes 2.
        for (int i = 0; i < frameTop; i++) {
            if (frameIds[i] == -1) {
                newFrameTop--;
                while (newFrameTop > i && frameIds[newFrameTop] == -1) {
                    newFrameTop--;
                }
                if (newFrameTop <= i) {
                    frameTop = i;
                    break;
                }
                if (frameIds[newFrameTop] != -1) {
                    frameIds[i] = frameIds[newFrameTop];
                    frameIds[newFrameTop] = -1;
                    frames[frameIds[i] & 0xffff][STACK_FRAME_OFFSET_SLOT] = i;
                }
            }
cycle:
            try {
            int id = frameIds[i];
            int[] frame;
            if ((frame = frames[id & 0xffff]) == null || frame[STACK_FRAME_OFFSET_CPID] != id) {
                break cycle;
            }
            currentFrame = frame;
            // A flag left by a frame that ended earlier must not cut this frame's slice short.
            vmFlags &= ~FRAME_JOINED;
            // Paused or waiting frames are passed over with their state untouched.
            if ((frame[STACK_FRAME_OFFSET_FLAGS] & (FRAME_PAUSED | FRAME_WAIT)) != 0)
                break cycle;
            // EXTRA is decremented once per pass, and the frame resumes on the pass where it
            // reaches 0 or less, so a count of 3 skips two passes.
            if ((frame[STACK_FRAME_OFFSET_FLAGS] & 0x8) != 0) {
                frame[STACK_FRAME_OFFSET_EXTRA]--;
                if (frame[STACK_FRAME_OFFSET_EXTRA] > 0)
                    break cycle;
                frame[STACK_FRAME_OFFSET_FLAGS] &= ~0x8;
            }
            // Runs again once the masked clock reaches the deadline that SLEEP stored with the
            // same mask.
            if ((frame[STACK_FRAME_OFFSET_FLAGS] & 0x4) != 0) {
                long curTime = System.currentTimeMillis();
                long v = (curTime & 0x2fffffffL);
                if ((int)v < frame[STACK_FRAME_OFFSET_EXTRA])
                    break cycle;
                frame[STACK_FRAME_OFFSET_FLAGS] &= ~0x4;
            }
            byte f[] = scripts[frame[STACK_FRAME_OFFSET_SCRIPT]];
            // Code ends at the script length from header bytes 3 and 4.
            int cycleEnd = makeShort(f[3], f[4]) & 0xffff;
            int at = frame[STACK_FRAME_OFFSET_IDX];
execute:
            while (true) {
                // Reaching the end of the code destroys the frame; nothing at or past cycleEnd is
                // executed.
                int instruction = at < cycleEnd ? f[at] & 0xff : 0;
                at++;
                if (at > cycleEnd) {
                    destroyFrame(frame[STACK_FRAME_OFFSET_CPID]);
                    break;
                }
                // PAUSE: keep the position and continue with the next frame
                if (instruction == 0x1b)
                    break;
                switch (instruction) {
                // The operand byte is sign-extended, so 0xFF pushes -1.
                case 0x1: // '\001'
                    push(frame, f[at++]);
                    break;

                // Unsigned 16-bit operand: 0xFF 0xFF pushes 65535.
                case 0x2: // '\002'
                    int val = ((f[at] & 0xff) << 8) | (f[at + 1] & 0xff);
                    at += 2;
                    push(frame, val);
                    break;

                // Big-endian 32-bit operand.
                case 0x3: // '\003'
                    int val32 = ((f[at] & 0xff) << 24) | ((f[at + 1] & 0xff) << 16) | ((f[at + 2] & 0xff) << 8)
                            | (f[at + 3] & 0xff);
                    at += 4;
                    push(frame, val32);
                    break;

                // The operand byte is a local index counted from cell 9; POPL stores into the same
                // cells.
                case 0x4: // '\004'
                    int sl = f[at];
                    at++;
                    push(frame, frame[STACK_FRAME_LENGTH + sl]);
                    break;

                case 0x5: // '\005'
                    int globalId = f[at];
                    int pop1 = pop(frame);
                    frame[STACK_FRAME_LENGTH + globalId] = pop1;
                    at++;
                    break;

                // The operand byte indexes globals, which has three cells.
                case 0x6: // '\006'
                    int sl2 = f[at];
                    at++;
                    push(frame, globals[sl2]);
                    break;

                case 0x7: // '\007'
                    int p1 = pop(frame);
                    int u = f[at];
                    globals[u] = p1;
                    at++;
                    break;

                case 0x8: // '\b'
                    pop(frame);
                    break;

                case 0x9: // '\t'
                    int p3 = pop(frame);
                    int p3b = pop(frame);
                    push(frame, p3 + p3b);
                    break;

                // Pushes below-top minus top: pushing 7 then 2 leaves 5.
                case 0xa: // '\n'
                    int p4 = pop(frame);
                    int p4b = pop(frame);
                    p4 = -p4;
                    push(frame, p4 + p4b);
                    break;

                case 0xb: // '\013'
                    int p5 = pop(frame);
                    int p5b = pop(frame);
                    push(frame, p5 * p5b);
                    break;

                // A zero divisor pops the dividend and pushes 268435455 instead of throwing.
                case 0xc: // '\f'
                    int p6b;
                    if ((p6b = pop(frame)) == 0) {
                        pop(frame);
                        push(frame, 268435455);
                        break;
                    } else {
                        int p6 = pop(frame);
                        push(frame, p6 / p6b);
                        break;
                    }

                // Below-top modulo top; Java keeps the dividend's sign, so -7 modulo 2 gives -1.
                case 0xd: // '\r'
                    int p8 = pop(frame);
                    int p8b = pop(frame);
                    push(frame, p8b % p8);
                    break;

                // Tests the top without popping it. The signed 16-bit offset counts from the byte
                // after the operand, so 0 falls through and a negative value jumps back.
                case 0xe: // '\016'
                    int p9 = peek(frame);
                    int p9b = makeShort(f[at], f[at + 1]);
                    at += 2;
                    if (p9 == 0)
                        at += p9b;
                    break;

                case 0xf: // '\017'
                    int p10 = peek(frame);
                    int p10b = makeShort(f[at], f[at + 1]);
                    at += 2;
                    if (p10 != 0)
                        at += p10b;
                    break;

                // Uses the same base as the conditional jumps: the offset plus the two operand
                // bytes.
                case 0x10: // '\020'
                    int p11 = makeShort(f[at], f[at + 1]);
                    at += p11 + 2;
                    break;

                // Pops top b, then a, and pushes 1 when a relates to b as named, else 0; pushing 5
                // then 3 and running CMPG gives 1.
                case 0x11: // '\021'
                    int p12 = pop(frame);
                    int u12 = pop(frame);
                    if (u12 > p12)
                        u12 = 1;
                    else
                        u12 = 0;
                    push(frame, u12);
                    break;

                case 0x12: // '\022'
                    int p13 = pop(frame);
                    int u13 = pop(frame);
                    if (u13 >= p13)
                        u13 = 1;
                    else
                        u13 = 0;
                    push(frame, u13);
                    break;

                case 0x13: // '\023'
                    int p14 = pop(frame);
                    int u14 = pop(frame);
                    if (u14 < p14)
                        u14 = 1;
                    else
                        u14 = 0;
                    push(frame, u14);
                    break;

                case 0x14: // '\024'
                    int p15 = pop(frame);
                    int u15 = pop(frame);
                    if (u15 <= p15)
                        u15 = 1;
                    else
                        u15 = 0;
                    push(frame, u15);
                    break;

                case 0x15: // '\025'
                    int p16 = pop(frame);
                    int u16 = pop(frame);
                    if (u16 == p16)
                        u16 = 1;
                    else
                        u16 = 0;
                    push(frame, u16);
                    break;

                case 0x16: // '\026'
                    int p17 = pop(frame);
                    int u17 = pop(frame);
                    if (u17 != p17)
                        u17 = 1;
                    else
                        u17 = 0;
                    push(frame, u17);
                    break;

                // RUN marks this frame as waiting, does the START work, then ends the slice; START
                // leaves the frame running.
                case 0x17: // '\027'
                    frame[STACK_FRAME_OFFSET_FLAGS] |= 0x2;
                    // fall through

                case 0x18: // '\030'
                    // The operand is the child script's id. The child gets this frame as parent,
                    // so its locals come back here when it ends.
                    int scriptSsid = makeShort(f[at], f[at + 1]);
                    at += 2;
                    int ssScriptPos = findSlot(scriptSsid);
                    int scid;
                    if ((scid = createFrame(ssScriptPos, frame[STACK_FRAME_OFFSET_CPID], null, 0)) != -1) {
                        if (instruction == 0x17)
                            frame[STACK_FRAME_OFFSET_FLAGS] = (frame[STACK_FRAME_OFFSET_FLAGS] & 0xffff)
                                    | (scid & 0xffff) << 16;
                        // Pops script[7] values from this stack into the child's locals, the top
                        // going into local 0.
                        popArgs(frame, getFrame(scid), scripts[ssScriptPos][7]);
                    } else
                        // No child was made, so there is none to wait for.
                        frame[STACK_FRAME_OFFSET_FLAGS] &= ~0x2;
                    if (instruction == 0x17)
                        break execute;
                    break;

                // UINVOKE pops its operands, while CUINVOKE reads them from the code after the
                // command byte. IDX is saved first so the read methods advance it, and at is
                // reloaded after the call to skip what the host consumed. If the host ended this
                // frame, execution stops here.
                case 0x1a: // '\032'
                case 0x19: // '\031'
                    argsInline = instruction == 0x19;
                    // The next byte, read unsigned, is the value passed to processCommand.
                    int acnt = f[at++];
                    frame[STACK_FRAME_OFFSET_IDX] = at;
                    host.processCommand(acnt & 0xff, this);
                    if ((vmFlags & FRAME_JOINED) == FRAME_JOINED) {
                        vmFlags &= ~FRAME_JOINED;
                        break cycle;
                    }
                    at = frame[STACK_FRAME_OFFSET_IDX];
                    break;

                // The parent first receives the return value; destroyFrame then pushes the
                // returned locals above it.
                case 0x1c: // '\034'
                    int u21 = pop(frame);
                    // If the caller is already gone the value is dropped and this frame ends
                    // all the same.
                    if (frame[STACK_FRAME_OFFSET_RETFRAME] != -1) {
                        int ret[];
                        if ((ret = getFrame(frame[STACK_FRAME_OFFSET_RETFRAME])) != null)
                            push(ret, u21);
                    }
                    destroyFrame(frame[STACK_FRAME_OFFSET_CPID]);
                    break cycle;

                case 0x1d: // '\035'
                    break;

                // Asks the host for the status named by the unsigned operand byte and pushes the
                // answer.
                case 0x1f: // '\037'
                    int retval = host.getStatus(f[at] & 0xff);
                    at++;
                    push(frame, retval);
                    break;

                // Pops one value and steps over the one-byte operand.
                case 0x20: // ' '
                    pop(frame);
                    at++;
                    break;

                // A signed length byte comes first, then that many bytes printed as characters; a
                // newline byte ends the console line.
                case 0x21: // '!'
                    int len = f[at];
                    char c;
                    at++;
                    for (int i1 = 0; i1 < len; i1++) {
                        c = (char) f[at++];
                        if (c == '\n')
                            System.out.println("");
                        else
                            System.out.print("" + c);
                    }

                    break;

                case 0x22: // '"'
                    int du1 = pop(frame);
                    System.out.print("" + du1);
                    break;

                case 0x23: // '#'
                    int du2 = pop(frame);
                    int du2b = pop(frame);
                    push(frame, du2 & du2b);
                    break;

                case 0x24: // '$'
                    int du3 = pop(frame);
                    int du3b = pop(frame);
                    push(frame, du3 | du3b);
                    break;

                case 0x25: // '%'
                    int du4 = pop(frame);
                    du4 = ~du4;
                    push(frame, du4);
                    break;

                case 0x26: // '&'
                    int du5 = pop(frame);
                    int du5b = pop(frame);
                    push(frame, du5 ^ du5b);
                    break;

                // Logical exclusive or: 1 when exactly one of the two values is zero.
                case 0x27: // '\''
                    int du6 = pop(frame);
                    int du6b = pop(frame);
                    if ((du6 == 0 && du6b != 0) || (du6 != 0 && du6b == 0)) {
                        push(frame, 1);
                        break;
                    }
                    push(frame, 0);
                    break;

                // Logical not: 1 for zero, 0 otherwise.
                case 0x28: // '('
                    int du7 = pop(frame);
                    if (du7 != 0) {
                        push(frame, 0);
                        break;
                    }
                    push(frame, 1);
                    break;

                // Shifts below-top by top. Java uses only the low five bits of the count, so 1
                // shifted by 33 gives 2; SHR keeps the sign.
                case 0x29: // ')'
                    int du8 = pop(frame);
                    int du8b = pop(frame);
                    du8b = du8b << du8;
                    push(frame, du8b);
                    break;

                case 0x2a: // '*'
                    int du9 = pop(frame);
                    int du9b = pop(frame);
                    du9b = du9b >> du9;
                    push(frame, du9b);
                    break;

                // Pops a handle and pauses that frame if it is still live. Pausing itself ends
                // this slice, with IDX already past the instruction.
                case 0x2b: // '+'
                    int du10 = pop(frame);
                    id = du10;
                    int frame2[];
                    if ((frame2 = frames[id & 0xffff]) != null && frame2[STACK_FRAME_OFFSET_CPID] == id)
                        frame2[STACK_FRAME_OFFSET_FLAGS] |= 0x1;
                    if (du10 == frame[STACK_FRAME_OFFSET_CPID]) {
                        break execute;
                    }
                    break;

                // Pops milliseconds, stores the masked deadline in EXTRA and ends the slice.
                case 0x2c: // ','
                    int du11 = pop(frame);
                    long invalue = System.currentTimeMillis() + du11;
                    int value = (int) (invalue & 0x2fffffffL);
                    frame[STACK_FRAME_OFFSET_EXTRA] = value;
                    frame[STACK_FRAME_OFFSET_FLAGS] |= 0x4;
                    break execute;

                // Pops a pass count into EXTRA and ends the slice.
                case 0x2d: // '-'
                    int du12 = pop(frame);
                    frame[STACK_FRAME_OFFSET_EXTRA] = du12;
                    frame[STACK_FRAME_OFFSET_FLAGS] |= 0x8;
                    break execute;

                // The table holds a signed count byte, count entries of a 16-bit key and a 16-bit
                // offset, then a default offset. Keys compare as signed shorts. Each offset counts
                // from the start of its own field: with value 5 and entry 5 whose offset field at
                // byte 40 holds 12, execution goes on at 52.
                case 0x2e: // '.'
                    int du13 = pop(frame);
                    byte size = f[at++];
                    boolean flag = false;
                    for (int i2 = 0; i2 < size; i2++)
                        if (du13 == makeShort(f[at], f[at + 1])) {
                            at += 2;
                            at += makeShort(f[at], f[at + 1]);
                            flag = true;
                            break;
                        } else {
                            at += 4;
                        }

                    if (!flag)
                        at += makeShort(f[at], f[at + 1]);
                    break;

                // Pops a handle and clears the paused bit if that frame is live.
                case 0x2f: // '/'
                    int du14 = pop(frame);
                    int frame3[];
                    if ((frame3 = frames[du14 & 0xffff]) != null && frame3[STACK_FRAME_OFFSET_CPID] == du14)
                        frame3[STACK_FRAME_OFFSET_FLAGS] &= ~1;
                    break;

                // Pops a handle and ends that frame; if it was this one, the slice stops.
                case 0x30: // '0'
                    int du15 = pop(frame);
                    destroyFrame(du15);
                    if ((vmFlags & FRAME_JOINED) == FRAME_JOINED) {
                        vmFlags &= ~FRAME_JOINED;
                        break cycle;
                    } else {
                        break;
                    }
                    
                case 0x31: // '1'
                    push(frame, frame[STACK_FRAME_OFFSET_CPID]);
                    break;

                // Unknown opcodes, 0x1e among them, are reported when DEBUG_FLAGS allows and are
                // otherwise skipped, so execution goes on at the next byte.
                default:
                    errorState = ERROR_INSTR_NOT_IMPLEMENTED;
                    if ((DEBUG_FLAGS & 0x1) == 1)
                        System.out.print("[AS2VM] " + (String) null);
                    String errorMsg = "INSTRUCTION NOT IMPLEMENTED: ";
                    if ((DEBUG_FLAGS & errorState) == errorState)
                        System.out.print(errorMsg);
                    int instrc = instruction;
                    if ((DEBUG_FLAGS & errorState) == errorState)
                        System.out.print("" + instrc);
                    if ((DEBUG_FLAGS & errorState) == errorState)
                        System.out.println("");
                    errorState = -1;
                    break;
                }
                // Saved after each instruction, so one that throws does not replay those before it.
                frame[STACK_FRAME_OFFSET_IDX] = at;
                // Without VM_STATE_RUNNING the loop runs on until an instruction leaves it; with
                // it set, the frame runs one instruction per pass.
                if ((vmFlags & VM_STATE_RUNNING) == 0)
                    continue;
                break;
            }
            if (at != -1)
                frame[STACK_FRAME_OFFSET_IDX] = at;
            } catch (Exception e) {
                System.out.println("cycle VM:" + e);
            }
            currentFrame = null;
            // A frame created during this slice grew frameTop, so the compaction bound moves to
            // the new end.
            if ((vmFlags & FRAME_RETVAL) == FRAME_RETVAL) {
                newFrameTop = frameTop;
                vmFlags &= ~FRAME_RETVAL;
            }
        }
        
        vmFlags &= ~VM_STATE_SCRIPTFINISHED;
    }
    
    /**
     * There is no bound check: pushing past the array end throws ArrayIndexOutOfBoundsException,
     * which runFrames catches.
     */
    private static void push(int dstFrame[], int value) {
        dstFrame[++dstFrame[STACK_FRAME_OFFSET_STOP]] = value;
    }
    
    /**
     * An empty stack yields -1 and stays unchanged, so a popped -1 may mean either case.
     */
    private static int pop(int srcFrame[]) {
        int value;
        if (srcFrame[STACK_FRAME_OFFSET_STOP] < srcFrame[STACK_FRAME_OFFSET_SSTART])
            value = -1;
        else
            value = srcFrame[srcFrame[STACK_FRAME_OFFSET_STOP]--];
        return value;
    }

    private static int peek(int frame[]) {
        int value;
        if (frame[STACK_FRAME_OFFSET_STOP] < frame[STACK_FRAME_OFFSET_SSTART])
            value = -1;
        else
            value = frame[frame[STACK_FRAME_OFFSET_STOP]];
        return value;
    }

    /**
     * The top of from_frame goes into local 0: pushing a then b gives local 0 = b and local 1 = a.
     */
    private static void popArgs(int from_frame[], int into_frame[], int arg_count) {
        for (int i = 0; i < arg_count; i++)
            into_frame[i + STACK_FRAME_LENGTH] = pop(from_frame);

    }

    public final void setHost(ScriptHost h) {
        host = h;
    }
    
    /**
     * Works only while runFrames has a current frame, as during processCommand. An inline read
     * takes a signed byte at IDX and advances it; otherwise the value is popped.
     */
    public final int readByte() {
        if (argsInline)
            return scripts[currentFrame[STACK_FRAME_OFFSET_SCRIPT]][currentFrame[STACK_FRAME_OFFSET_IDX]++];
        else
            return pop(currentFrame);
    }

    /**
     * Signed 16-bit inline read; 0xFF 0xFE gives -2.
     */
    public final int readShort() {
        if (argsInline) {
            int r = currentFrame[STACK_FRAME_OFFSET_IDX];
            currentFrame[STACK_FRAME_OFFSET_IDX] += 2;
            int shorty = makeShort(scripts[currentFrame[STACK_FRAME_OFFSET_SCRIPT]][r], scripts[currentFrame[STACK_FRAME_OFFSET_SCRIPT]][r + 1]);
            return shorty;
        } else {
            return pop(currentFrame);
        }
    }

    /**
     * Big-endian 32-bit inline read.
     */
    public final int readInt() {
        if (argsInline) {
            int r = currentFrame[STACK_FRAME_OFFSET_IDX];
            currentFrame[STACK_FRAME_OFFSET_IDX] += 4;
            return ((scripts[currentFrame[STACK_FRAME_OFFSET_SCRIPT]][r] & 0xff) << 24)
                    | ((scripts[currentFrame[STACK_FRAME_OFFSET_SCRIPT]][r + 1] & 0xff) << 16)
                    | ((scripts[currentFrame[STACK_FRAME_OFFSET_SCRIPT]][r + 2] & 0xff) << 8)
                    | (scripts[currentFrame[STACK_FRAME_OFFSET_SCRIPT]][r + 3] & 0xff);
        } else {
            return pop(currentFrame);
        }
    }
    
    /**
     * Pushes onto the stack of the frame being run, e.g. a host command's result.
     */
    public final void pushValue(int value) {
        push(currentFrame, value);
    }
    
    /**
     * Big-endian, and sign-extended by the short cast; callers mask with 0xffff when they need 0
     * to 65535.
     */
    private static int makeShort(byte byte0, byte byte1) {
        return (short) (((byte0 & 0xff) << 8) | (byte1 & 0xff));
    }
}
