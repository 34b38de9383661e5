/**
 * Runs a compiled script: each entry of script.entries is an opcode followed by packed arguments,
 * and run steps through them from pc, handing named commands to MainCanvas.handleScriptCommand. A
 * command reads its own arguments back through readString and readInt from the matching record in
 * script.commands, and returns a value through setResult into result. Comparisons either jump
 * directly or, inside a group opened by opcode 13 (all must hold) or 12 (any may hold), feed an
 * accumulator that jumps once the group's last condition is counted. A new Script starts in state
 * 2, so a caller must set state to 0 before run executes anything; each run call executes one or
 * more instructions and returns, and state 3 marks the end of the program.
 */
public final class Script
{
  /**
   * The compiled program: entries (instructions), commands (argument records whose word 0 is the
   * pc they belong to), texts (string table) and count (number of variables).
   */
  public SaveFile script;
  /**
   * True only for the name constructor, so release frees the SaveFile only when this Script loaded
   * it.
   */
  private boolean ownsScript;
  /**
   * Index of the next entry to run; run adds one after each instruction unless a jump has set it.
   */
  private int pc;
  /**
   * Next word to read from the current command record; it restarts at 1 because word 0 holds the
   * record's start pc.
   */
  private int argIndex;
  /**
   * Set by opcode 13 while an all-must-hold group is open; comparisons then accumulate instead of
   * jumping.
   */
  private boolean looping;
  /**
   * AND of the group's results: type 0 until the first condition arrives, then type 3.
   */
  private Cell accumulator;
  /**
   * Conditions still to come in the open group; the group closes when this reaches 0.
   */
  private int loopCounter;
  /**
   * Where the group jumps when every condition held.
   */
  private int loopLimit;
  /**
   * The any-may-hold counterpart of looping, opened by opcode 12 and used only when looping is
   * false.
   */
  private boolean comparing;
  private Cell compareAccumulator;
  private int compareCounter;
  private int compareLimit;
  /**
   * One flag per command record, set to 1 once all its arguments have been read, so findCommand
   * skips it.
   */
  private int[] executed;
  /**
   * Keeps run's loop going; outside a group, instructions other than jumps, comparisons and group
   * starts clear it, so each run call ends after one of them.
   */
  private boolean running;
  public Script parent;
  /**
   * 0 executing, 1 waiting out a delay, 2 halted (the starting state), 3 past the last entry.
   */
  public int state;
  /**
   * Cleared by jumpTo so run does not step past the jump target.
   */
  private boolean advance;
  /**
   * Sized by script.count; a slot stays null until it is first written.
   */
  private Cell[] variables;
  /**
   * Wait length from opcode 8, compared against elapsed times 80.
   */
  private int delay;
  private int elapsed;
  /**
   * The value a command hands back through setResult, read by the instruction that called it.
   */
  public Cell result;

  /**
   * A script value: type 0 unset, 1 number, 2 text, 3 truth (0 or 1 held in number).
   */
  private static final class Cell {
    public int type;
    public int number;
    public String text;
  }

  /**
   * Loads the program by name and owns it, so release will free it.
   */
  public Script(String name) {
    this.script = SaveFile.load(name);
    this.ownsScript = true;

    this.reset();
  }

  /**
   * Shares an already loaded program; release leaves it loaded.
   */
  public Script(SaveFile script) {
    this.script = script;
    this.ownsScript = false;
    this.reset();
  }

  /**
   * Rebuilds all run state for the current program; the last assignment leaves state 2, so nothing
   * runs until a caller sets state to 0.
   */
  private void reset() {
    this.running = false;
    this.pc = 0;
    this.argIndex = 1;

    this.looping = false;
    this.loopCounter = 0;
    this.comparing = false;
    this.compareCounter = 0;
    this.state = 0;
    this.parent = null;
    this.result = new Cell();
    this.accumulator = new Cell();
    this.compareAccumulator = new Cell();
    // executed matches commands one for one; variables has script.count slots.
    this.executed = new int[this.script.commands.length];
    this.variables = new Cell[this.script.count];
    this.state = 2;
  }

  private void resetAccumulator() {
    this.accumulator.type = 0;
    this.accumulator.number = 0;
    this.accumulator.text = null;
  }

  private void resetCompare() {
    this.compareAccumulator.type = 0;
    this.compareAccumulator.number = 0;
    this.compareAccumulator.text = null;
  }

  /**
   * Folds one condition into the AND group: the first result replaces the unset value and later
   * ones are ANDed, so 1, 1, 0 gives 0 and the group will not jump.
   */
  private void andAccumulate(int value) {
    int type = this.accumulator.type;
    switch(type) {
      case 0:
        this.accumulator.number = value;
        break;
      case 3:
        this.accumulator.number &= value;
        break;
    }
    this.accumulator.type = 3;
  }

  /**
   * Folds one condition into the OR group; 0, 1, 0 gives 1, so the group jumps.
   */
  private void orAccumulate(int value) {
    int type = this.compareAccumulator.type;
    switch(type) {
      case 0:
        this.compareAccumulator.number = value;
        break;
      case 3:
        this.compareAccumulator.number |= value;
        break;
    }
    this.compareAccumulator.type = 3;
  }

  /**
   * Called by command handlers to return a value: type 1 takes an Integer, 2 a String, 3 an
   * Integer truth; any other type leaves result as it was.
   */
  public final void setResult(int type, Object value) {
    switch(type) {
      case 1:
        Integer numberValue = (Integer)value;
        this.result.number = numberValue.intValue();
        this.result.type = type;
        break;
      case 2:
        this.result.text = (String) value;
        this.result.type = type;
        break;
      case 3:
        Integer truthValue = (Integer)value;
        this.result.type = 3;
        this.result.number = truthValue.intValue();
        break;
    }
  }

  /**
   * Counts off one condition of the AND group; after the last, jumps to loopLimit when all held
   * and closes the group. The calling comparison sets running back to true afterwards, so the run
   * goes on.
   */
  private void popCondition() {
    --this.loopCounter;
    if (this.loopCounter == 0) {
      if (this.accumulator.number > 0) {
        this.jumpTo(this.loopLimit);
      }
      this.looping = false;
      this.running = false;
    }
  }

  /**
   * OR-group counterpart, jumping to compareLimit when at least one condition held.
   */
  private void popCompareCondition() {
    --this.compareCounter;
    if (this.compareCounter == 0) {
      if (this.compareAccumulator.number > 0) {
        this.jumpTo(this.compareLimit);
      }
      this.comparing = false;
      this.running = false;
    }
  }

  /**
   * Exceptions thrown by an instruction are printed and the instruction still counts as done, so
   * pc moves on.
   */
  public final void run() {
    this.running = true;

    // keeps stepping until an instruction stops the run, a wait starts or the script ends
    while(this.running) {
      switch(this.state) {
        case 0:
          if (this.pc < this.script.entries.length) {
            this.advance = true;
            try {
              this.executeNext();
            } catch (Exception ex) {
              ex.printStackTrace();
            }
            if (this.advance) {
              ++this.pc;
              this.argIndex = 1;
            }
          } else {
            // Running past the last entry ends the program.
            this.state = 3;
            return;
          }
          break;
        // Each call in the wait state adds one to elapsed and returns; with delay 400 the calls at
        // elapsed 0 to 4 wait, and the sixth sees 5 × 80 = 400, returns to state 0, and the next
        // call resumes.
        case 1:
          if (this.elapsed * 80 < this.delay) {
            ++this.elapsed;
          } else {
            this.state = 0;
          }
          return;
        // Halted: returns at once until a caller sets state back to 0.
        case 2:
          return;
      }
    }
  }

  /**
   * Dispatches one entry by opcode: 0 jump, 2 end, 3 to 7 comparisons (<, >, <=, ==, >=), 8 wait,
   * 9 halt, 10 command call, 12 and 13 open condition groups, 15 assign, 16 to 19 arithmetic;
   * every other opcode does nothing.
   */
  private void executeNext() throws Exception {
    int[] instruction = this.script.entries[this.pc];
    switch(instruction[0]) {
      case 0:
        this.executeJump(instruction);
        return;
      case 1:
      case 11:
      case 14:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
      default:
        break;
      case 2:
        // pc becomes the entry count and run's increment moves it one further; either way the next
        // step finds pc past the end and ends the program.
        this.jumpToEnd();
        break;
      case 3:
        this.executeLess(instruction);
        return;
      case 4:
        this.executeGreater(instruction);
        return;
      case 5:
        this.executeLessEqual(instruction);
        return;
      case 6:
        this.executeEqual(instruction);
        return;
      case 7:
        this.executeGreaterEqual(instruction);
        return;
      case 8:
        // Opcode 8 is a timed wait: it switches run to state 1.
        this.beginLoop(instruction);
        break;
      case 9:
        this.halt();
        break;
      case 10:
        this.executeScript(instruction);
        break;
      case 12:
        this.beginCompare(instruction);
        return;
      case 13:
        this.executeBlock(instruction);
        return;
      case 15:
        this.executeAssign(instruction);
        break;
      case 16:
      case 17:
      case 18:
      case 19:
        this.executeMath(instruction);
    }

    // Reached only by the cases that break: outside a group these end the current run call; the
    // returning cases set running to true themselves and continue.
    if (!this.looping && !this.comparing) {
      this.running = false;
    }
  }

  /**
   * Applies +, ×, ÷ or − (opcodes 16 to 19) to the variable of argument 1, taking argument 2 as a
   * literal (type 3), a command's numeric result (type 5) or a numeric variable (type 6); other
   * types give 0. A variable holding 7 with opcode 17 and literal 3 becomes 21; a new slot starts
   * at 0, and the target's type becomes 1.
   */
  private void executeMath(int[] instruction) throws Exception {
    int op = instruction[0];
    int operand = 0;
    if (getArgType(instruction[1]) != 6) {
      throw new Exception("变量类型错误");
    } else {
      int target = getArgValue(instruction[1]);
      if (this.variables[target] == null) {
        this.variables[target] = new Cell();
      }
      switch(getArgType(instruction[2])) {
        case 3:
          operand = getArgValue(instruction[2]);
          break;
        case 4:
        default:
          break;
        case 5:
          String funcName = SaveFile.scriptNames[getArgValue(instruction[2])];
          MainCanvas.instance.handleScriptCommand(funcName, this);
          if (this.result.type != 1) {
            throw new Exception("返回值类型错误");
          }
          operand = this.result.number;
          break;
        case 6:
          if (this.variables[getArgValue(instruction[2])].type != 1) {
            throw new Exception("变量类型错误");
          }
          operand = this.variables[getArgValue(instruction[2])].number;
      }

      switch(op) {
        case 16:
          this.variables[target].number += operand;
          break;
        case 17:
          this.variables[target].number *= operand;
          break;
        case 18:
          // Integer division truncates toward zero: 7 / 2 gives 3 and -7 / 2 gives -3.
          this.variables[target].number /= operand;
          break;
        case 19:
          this.variables[target].number -= operand;
      }

      this.variables[target].type = 1;
      return;
    }
  }

  /**
   * Copies argument 2 into the variable of argument 1: a text-table string (type 1), a literal
   * (3), a command's result with its type (5) or another variable's whole value (6).
   */
  private void executeAssign(int[] instruction) throws Exception {
    int index = 0;
    if (getArgType(instruction[1]) != 6) {
      System.out.println("变量类型错误");
    } else {
      index = getArgValue(instruction[1]);
      if (this.variables[index] == null) {
        this.variables[index] = new Cell();
      }
    }

    switch(getArgType(instruction[2])) {
      case 1:
        this.variables[index].text = this.script.texts[getArgValue(instruction[2])];
        this.variables[index].type = 2;
        break;
      case 2:
      case 4:
      default:
        break;
      case 3:
        this.variables[index].number = getArgValue(instruction[2]);
        this.variables[index].type = 1;
        break;
      case 5:
        String funcName = SaveFile.scriptNames[getArgValue(instruction[2])];
        MainCanvas.instance.handleScriptCommand(funcName, this);
        // The variable takes the result's type even when it is 0 or 3, but only a number for type
        // 1 or a text for type 2 is copied.
        this.variables[index].type = this.result.type;
        switch(this.result.type) {
          case 1:
            this.variables[index].number = this.result.number;
            return;
          case 2:
            this.variables[index].text = this.result.text;
          default:
            return;
        }
      case 6:
        this.variables[index].number = this.variables[getArgValue(instruction[2])].number;
        this.variables[index].type = this.variables[getArgValue(instruction[2])].type;
        this.variables[index].text = this.variables[getArgValue(instruction[2])].text;
    }

  }

  /**
   * Unconditional jump to argument 1's address; running stays true, so the target runs in the same
   * call.
   */
  private void executeJump(int[] instruction) {
    int addr = getArgValue(instruction[1]);
    this.jumpTo(addr);
    this.running = true;
  }

  /**
   * Opens an all-must-hold group: argument 1 is how many comparisons follow, argument 2 the
   * address to jump to when all hold.
   */
  private void executeBlock(int[] instruction) {
    this.looping = true;
    this.loopCounter = getArgValue(instruction[1]);
    this.loopLimit = getArgValue(instruction[2]);
    this.running = true;
    this.resetAccumulator();
  }

  /**
   * Calls the command named by argument 1 (type 5); the command reads its arguments through
   * readString and readInt while pc still points here.
   */
  private void executeScript(int[] instruction) throws Exception {
    if (getArgType(instruction[1]) == 5) {
      String funcName = SaveFile.scriptNames[getArgValue(instruction[1])];
      MainCanvas.instance.handleScriptCommand(funcName, this);
    }
  }

  /**
   * run still advances pc after this, so resuming with state 0 continues after the halt.
   */
  private void halt() {
    this.state = 2;
  }

  // an argument packs its type in the top byte and its value in the lower 24 bits
  private static int getArgType(int cmd) {
    return cmd >>> 24 & 255;
  }

  private static int getArgValue(int cmd) {
    return cmd & 16777215;
  }

  /**
   * Tests argument 1 > argument 2, each a command result (type 5), a literal (type 3) or a numeric
   * variable (type 6, any other variable type throws); other kinds count as 0. Outside a group a
   * true test jumps to argument 3; inside, the result goes to the open group, the AND group taking
   * it when both are open. result is set to truth 1 or 0 either way.
   */
  private void executeGreater(int[] instruction) throws Exception {
    int left = 0;
    int right = 0;
    int trueOut = 0;
    if (getArgType(instruction[1]) == 5) {
      String funcName = SaveFile.scriptNames[getArgValue(instruction[1])];
      MainCanvas.instance.handleScriptCommand(funcName, this);
      left = this.result.number;
    } else if (getArgType(instruction[1]) == 3) {
      left = getArgValue(instruction[1]);
    } else if (getArgType(instruction[1]) == 6) {
      switch(this.variables[getArgValue(instruction[1])].type) {
        case 1:
          left = this.variables[getArgValue(instruction[1])].number;
          break;
        default:
          throw new Exception("数据格式错误");
      }
    }

    if (getArgType(instruction[2]) == 5) {
      String funcName = SaveFile.scriptNames[getArgValue(instruction[2])];
      MainCanvas.instance.handleScriptCommand(funcName, this);
      right = this.result.number;
    } else if (getArgType(instruction[2]) == 3) {
      right = getArgValue(instruction[2]);
    } else if (getArgType(instruction[2]) == 6) {
      switch(this.variables[getArgValue(instruction[2])].type) {
        case 1:
          right = this.variables[getArgValue(instruction[2])].number;
          break;
        default:
          throw new Exception("数据格式错误");
      }
    }

    int jumpAddr = getArgValue(instruction[3]);
    if (left > right) {
      if (!this.looping && !this.comparing) {
        this.jumpTo(jumpAddr);
      }
      ++trueOut;
      this.setResult(3, new Integer(1));
    } else {
      this.setResult(3, new Integer(0));
    }

    if (this.looping) {
      this.andAccumulate(trueOut);
      this.popCondition();
    } else if (this.comparing) {
      this.orAccumulate(trueOut);
      this.popCompareCondition();
    }

    this.running = true;
  }

  /**
   * Sets pc and stops run from adding one; the argument cursor restarts for the new entry.
   */
  private void jumpTo(int target) {
    this.pc = target;
    this.advance = false;
    this.argIndex = 1;
  }

  /**
   * Same as executeGreater with <; outside a group, 3 < 5 jumps to argument 3.
   */
  private void executeLess(int[] instruction) throws Exception {
    int left = 0;
    int right = 0;
    int trueOut = 0;
    if (getArgType(instruction[1]) == 5) {
      String funcName = SaveFile.scriptNames[getArgValue(instruction[1])];
      MainCanvas.instance.handleScriptCommand(funcName, this);
      left = this.result.number;
    } else if (getArgType(instruction[1]) == 3) {
      left = getArgValue(instruction[1]);
    } else if (getArgType(instruction[1]) == 6) {
      switch(this.variables[getArgValue(instruction[1])].type) {
        case 1:
          left = this.variables[getArgValue(instruction[1])].number;
          break;
        default:
          throw new Exception("数据格式错误");
      }
    }

    if (getArgType(instruction[2]) == 5) {
      String funcName = SaveFile.scriptNames[getArgValue(instruction[2])];
      MainCanvas.instance.handleScriptCommand(funcName, this);
      right = this.result.number;
    } else if (getArgType(instruction[2]) == 3) {
      right = getArgValue(instruction[2]);
    } else if (getArgType(instruction[2]) == 6) {
      switch(this.variables[getArgValue(instruction[2])].type) {
        case 1:
          right = this.variables[getArgValue(instruction[2])].number;
          break;
        default:
          throw new Exception("数据格式错误");
      }
    }

    int jumpAddr = getArgValue(instruction[3]);
    if (left < right) {
      if (!this.looping && !this.comparing) {
        this.jumpTo(jumpAddr);
      }
      ++trueOut;
      this.setResult(3, new Integer(1));
    } else {
      this.setResult(3, new Integer(0));
    }

    if (this.looping) {
      this.andAccumulate(trueOut);
      this.popCondition();
    } else if (this.comparing) {
      this.orAccumulate(trueOut);
      this.popCompareCondition();
    }

    this.running = true;
  }

  /**
   * Same as executeGreater with ==.
   */
  private void executeEqual(int[] instruction) throws Exception {
    int left = 0;
    int right = 0;
    int trueOut = 0;
    if (getArgType(instruction[1]) == 5) {
      String funcName = SaveFile.scriptNames[getArgValue(instruction[1])];
      MainCanvas.instance.handleScriptCommand(funcName, this);
      left = this.result.number;
    } else if (getArgType(instruction[1]) == 3) {
      left = getArgValue(instruction[1]);
    } else if (getArgType(instruction[1]) == 6) {
      switch(this.variables[getArgValue(instruction[1])].type) {
        case 1:
          left = this.variables[getArgValue(instruction[1])].number;
          break;
        default:
          throw new Exception("数据格式错误");
      }
    }

    if (getArgType(instruction[2]) == 5) {
      String funcName = SaveFile.scriptNames[getArgValue(instruction[2])];
      MainCanvas.instance.handleScriptCommand(funcName, this);
      right = this.result.number;
    } else if (getArgType(instruction[2]) == 3) {
      right = getArgValue(instruction[2]);
    } else if (getArgType(instruction[2]) == 6) {
      switch(this.variables[getArgValue(instruction[2])].type) {
        case 1:
          right = this.variables[getArgValue(instruction[2])].number;
          break;
        default:
          throw new Exception("数据格式错误");
      }
    }

    int jumpAddr = getArgValue(instruction[3]);
    if (left == right) {
      if (!this.looping && !this.comparing) {
        this.jumpTo(jumpAddr);
      }
      ++trueOut;
      this.setResult(3, new Integer(1));
    } else {
      this.setResult(3, new Integer(0));
    }

    if (this.looping) {
      this.andAccumulate(trueOut);
      this.popCondition();
    } else if (this.comparing) {
      this.orAccumulate(trueOut);
      this.popCompareCondition();
    }

    this.running = true;
  }

  /**
   * Same as executeGreater with >=.
   */
  private void executeGreaterEqual(int[] instruction) throws Exception {
    int left = 0;
    int right = 0;
    int trueOut = 0;
    if (getArgType(instruction[1]) == 5) {
      String funcName = SaveFile.scriptNames[getArgValue(instruction[1])];
      MainCanvas.instance.handleScriptCommand(funcName, this);
      left = this.result.number;
    } else if (getArgType(instruction[1]) == 3) {
      left = getArgValue(instruction[1]);
    } else if (getArgType(instruction[1]) == 6) {
      switch(this.variables[getArgValue(instruction[1])].type) {
        case 1:
          left = this.variables[getArgValue(instruction[1])].number;
          break;
        default:
          throw new Exception("数据格式错误");
      }
    }

    if (getArgType(instruction[2]) == 5) {
      String funcName = SaveFile.scriptNames[getArgValue(instruction[2])];
      MainCanvas.instance.handleScriptCommand(funcName, this);
      right = this.result.number;
    } else if (getArgType(instruction[2]) == 3) {
      right = getArgValue(instruction[2]);
    } else if (getArgType(instruction[2]) == 6) {
      switch(this.variables[getArgValue(instruction[2])].type) {
        case 1:
          right = this.variables[getArgValue(instruction[2])].number;
          break;
        default:
          throw new Exception("数据格式错误");
      }
    }

    int jumpAddr = getArgValue(instruction[3]);
    if (left >= right) {
      if (!this.looping && !this.comparing) {
        this.jumpTo(jumpAddr);
      }
      ++trueOut;
      this.setResult(3, new Integer(1));
    } else {
      this.setResult(3, new Integer(0));
    }

    if (this.looping) {
      this.andAccumulate(trueOut);
      this.popCondition();
    } else if (this.comparing) {
      this.orAccumulate(trueOut);
      this.popCompareCondition();
    }

    this.running = true;
  }

  /**
   * Same as executeGreater with <=.
   */
  private void executeLessEqual(int[] instruction) throws Exception {
    int left = 0;
    int right = 0;
    int trueOut = 0;
    if (getArgType(instruction[1]) == 5) {
      String funcName = SaveFile.scriptNames[getArgValue(instruction[1])];
      MainCanvas.instance.handleScriptCommand(funcName, this);
      left = this.result.number;
    } else if (getArgType(instruction[1]) == 3) {
      left = getArgValue(instruction[1]);
    } else if (getArgType(instruction[1]) == 6) {
      switch(this.variables[getArgValue(instruction[1])].type) {
        case 1:
          left = this.variables[getArgValue(instruction[1])].number;
          break;
        default:
          throw new Exception("数据格式错误");
      }
    }

    if (getArgType(instruction[2]) == 5) {
      String funcName = SaveFile.scriptNames[getArgValue(instruction[2])];
      MainCanvas.instance.handleScriptCommand(funcName, this);
      right = this.result.number;
    } else if (getArgType(instruction[2]) == 3) {
      right = getArgValue(instruction[2]);
    } else if (getArgType(instruction[2]) == 6) {
      switch(this.variables[getArgValue(instruction[2])].type) {
        case 1:
          right = this.variables[getArgValue(instruction[2])].number;
          break;
        default:
          throw new Exception("数据格式错误");
      }
    }

    int jumpAddr = getArgValue(instruction[3]);
    if (left <= right) {
      if (!this.looping && !this.comparing) {
        this.jumpTo(jumpAddr);
      }
      ++trueOut;
      this.setResult(3, new Integer(1));
    } else {
      this.setResult(3, new Integer(0));
    }

    if (this.looping) {
      this.andAccumulate(trueOut);
      this.popCondition();
    } else if (this.comparing) {
      this.orAccumulate(trueOut);
      this.popCompareCondition();
    }

    this.running = true;
  }

  /**
   * Opens an any-may-hold group: argument 1 counts the comparisons, argument 2 is the jump address
   * when at least one holds.
   */
  private void beginCompare(int[] instruction) {
    this.comparing = true;
    this.compareCounter = getArgValue(instruction[1]);
    this.compareLimit = getArgValue(instruction[2]);
    this.running = true;
    this.resetCompare();
  }

  /**
   * Starts a wait of argument 1; run raises elapsed by one per call until elapsed × 80 reaches it.
   */
  private void beginLoop(int[] instruction) {
    this.state = 1;
    this.delay = getArgValue(instruction[1]);
    System.currentTimeMillis();
    this.elapsed = 0;
  }

  private void jumpToEnd() {
    this.pc = this.script.entries.length;
  }

  /**
   * Finds the first command record not yet fully read whose start word equals pc, or -1. Finished
   * records stay marked, so a pc reached a second time takes the next unread record with that
   * start, if there is one.
   */
  private int findCommand() {
    for(int i = 0; i < this.script.commands.length; ++i) {
      if (this.executed[i] == 0 && this.script.commands[i] != null) {
        int start = this.script.commands[i][0];
        if (this.pc == start) {
          return i;
        }
      }
    }

    System.out.println("没有此命令行堆栈");
    return -1;
  }

  /**
   * The same type/value split as getArgType and getArgValue, used for command-argument words;
   * 0x02000007 gives kind 2, data 7.
   */
  private static int getArgKind(int arg) {
    return arg >>> 24 & 255;
  }

  private static int getArgData(int arg) {
    return arg & 16777215;
  }

  /**
   * Reads the next argument of the current command as text: kind 2 from the text table, kind 5
   * from a text variable, while kind 4 (a number) gives null. Command words use these kinds (2
   * text, 4 number, 5 variable), unlike instruction arguments.
   */
  public final String readString() throws Exception {
    int cmdIndex = this.findCommand();
    int argType = getArgKind(this.script.commands[cmdIndex][this.argIndex]);
    int argValue = getArgData(this.script.commands[cmdIndex][this.argIndex]);
    if (argType == 4) {
      System.out.println("String参数获取错误");
      return null;
    } else {
      String text = null;
      if (argType == 2) {
        text = this.script.texts[argValue];
      } else if (argType == 5) {
        int index = argValue;
        if (this.variables[index].type == 2) {
          text = this.variables[index].text;
        } else {
          System.out.println("参数格式错误");
        }
      }

      // Once the record's last word is read, the record is marked done and the cursor returns to
      // 1.
      ++this.argIndex;
      if (this.argIndex == this.script.commands[cmdIndex].length) {
        this.argIndex = 1;
        this.executed[cmdIndex] = 1;
      }

      // strip the surrounding quote characters
      return text.substring(1, text.length() - 1);
    }
  }

  /**
   * Reads the next argument as a number: kind 4 is a signed literal and kind 5 a numeric variable;
   * kind 2 (text) gives 0, as does a pc with no unread record.
   */
  public final int readInt() throws Exception {
    int cmdIndex;
    if ((cmdIndex = this.findCommand()) == -1) {
      return 0;
    } else {
      int argType = getArgKind(this.script.commands[cmdIndex][this.argIndex]);
      int argValue = getArgData(this.script.commands[cmdIndex][this.argIndex]);
      if (argType == 2) {
        System.out.println("int参数获取错误");
        return 0;
      } else {
        int value = 0;
        if (argType == 4) {
          // bit 23 of the 24-bit value is the sign
          boolean negative = (argValue & 8388608) != 0;
          // Sign and magnitude rather than two's complement: 0x800005 clears bit 23 and gives -5,
          // while 0x000005 gives 5.
          value = negative ? -(argValue & -8388609) : argValue;
        } else if (argType == 5) {
          int index = argValue;
          if (this.variables[index].type == 1) {
            value = this.variables[index].number;
          } else {
            System.out.println("参数格式错误");
          }
        }

        ++this.argIndex;
        if (this.argIndex == this.script.commands[cmdIndex].length) {
          this.executed[cmdIndex] = 1;
          this.argIndex = 1;
        }

        return value;
      }
    }
  }

  /**
   * Frees the program only if this Script loaded it, then drops variables, program and result; the
   * object cannot run again afterwards.
   */
  public final void release() {
    if (this.ownsScript) {
      SaveFile.release(this.script.questId);
    }

    if (this.variables != null) {
      for(int i = 0; i < this.variables.length; ++i) {
        this.variables[i] = null;
      }
      this.variables = null;
    }

    this.script = null;
    this.result.text = null;
    this.result = null;
  }
}
