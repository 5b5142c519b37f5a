/*
 * Renders an AR node tree as indented, human-readable text. print builds a fresh ArPrintVisitor
 * that holds the options and the root, dispatches the root at indentation 0 and returns the
 * visitor's buffer. Each visit appends an optional id marker, then indentation, then the node's
 * own text, and optionally its control-flow successors. Nested expressions are visited at
 * indentation 0 so they print inline. File, method and class nodes list their declarations and
 * statements one per line. Nested types show only their header unless subtypes are requested.
 */
package io.mend.analysis.ar.nodes;

import com.google.common.base.Strings;

import io.mend.analysis.ar.nodes.cfg.ArAssignment;
import io.mend.analysis.ar.nodes.cfg.ArAssignmentCopyProperties;
import io.mend.analysis.ar.nodes.cfg.ArEntryNode;
import io.mend.analysis.ar.nodes.cfg.ArExitNode;
import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.analysis.ar.nodes.cfg.ArImport;
import io.mend.analysis.ar.nodes.cfg.ArImportAll;
import io.mend.analysis.ar.nodes.cfg.ArImportIntoState;
import io.mend.analysis.ar.nodes.cfg.ArMemberExpression;
import io.mend.analysis.ar.nodes.cfg.ArMethodInvocation;
import io.mend.analysis.ar.nodes.cfg.ArObjectInitializer;
import io.mend.analysis.ar.nodes.cfg.ArReturn;
import io.mend.analysis.ar.nodes.cfg.ArSyntheticInvocation;
import io.mend.analysis.ar.nodes.cfg.ArTest;
import io.mend.analysis.ar.nodes.cfg.ArUnpackArgument;
import io.mend.analysis.ar.nodes.type.ArClass;
import io.mend.analysis.ar.nodes.type.ArExternalType;
import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.analysis.ar.nodes.type.ArLiteral;
import io.mend.analysis.ar.nodes.type.ArMethod;
import io.mend.analysis.ar.nodes.type.ArStringLiteral;
import io.mend.analysis.ar.nodes.type.ArType;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * Prints the AR in a human-readable format.
 */
class ArPrinter implements Serializable {
  private static final long serialVersionUID = -1434603724202051945L;
  private static final String INDENT_CHARACTER = " ";
  private static final String LIST_SEPARATOR = ",";
  /**
   * Number of spaces that a type's declarations and statements are indented beyond the type's own
   * line.
   */
  private final int indentationStep;
  /**
   * When false, only the root type expands its declarations and statements; any other type reached
   * prints just its header line.
   */
  private final boolean shouldPrintSubtypes;
  private final boolean shouldPrintImportPath;
  private final boolean shouldPrintIdsAndFollowers;

  /**
   * Prints import paths and omits ids and successors.
   */
  public ArPrinter(int indentationStep, boolean shouldPrintSubtypes) {
    this(indentationStep, shouldPrintSubtypes, true);
  }

  /**
   * Omits ids and successors.
   */
  public ArPrinter(int indentationStep, boolean shouldPrintSubtypes, boolean shouldPrintImportPath) {
    this(indentationStep, shouldPrintSubtypes, shouldPrintImportPath, false);
  }

  public ArPrinter(int indentationStep,
                   boolean shouldPrintSubtypes,
                   boolean shouldPrintImportPath,
                   boolean shouldPrintIdsAndFollowers) {
    this.indentationStep = indentationStep;
    this.shouldPrintSubtypes = shouldPrintSubtypes;
    this.shouldPrintImportPath = shouldPrintImportPath;
    this.shouldPrintIdsAndFollowers = shouldPrintIdsAndFollowers;
  }

  /**
   * A new visitor per call means the buffer starts empty and the root compared in shouldPrintType
   * is exactly this node.
   */
  String print(ArNode node) {
    ArPrinter.ArPrintVisitor visitor = new ArPrinter.ArPrintVisitor(indentationStep,
                                                                    shouldPrintSubtypes,
                                                                    shouldPrintImportPath,
                                                                    shouldPrintIdsAndFollowers,
                                                                    node);
    node.accept(visitor, 0);
    return visitor.getCode();
  }

  /**
   * Result is unused (Void); the Integer data is the indentation in spaces for the node being
   * visited. Node types without a dedicated overload reach the ArNode fallback below, which prints
   * instead of throwing.
   */
  private static class ArPrintVisitor extends ArVisitor<Void, Integer> {
    private final int indentationStep;
    private final boolean shouldPrintSubtypes;

    private final boolean shouldPrintImportPath;
    private final boolean shouldPrintIdsAndFollowers;
    private final ArNode root;
    private final StringBuilder sb;

    ArPrintVisitor(int indentationStep,
                          boolean shouldPrintSubtypes,
                          boolean shouldPrintImportPath,
                          boolean shouldPrintIdsAndFollowers,
                          ArNode root) {
      sb = new StringBuilder();
      this.indentationStep = indentationStep;
      this.shouldPrintSubtypes = shouldPrintSubtypes;
      this.root = root;
      this.shouldPrintImportPath = shouldPrintImportPath;
      this.shouldPrintIdsAndFollowers = shouldPrintIdsAndFollowers;
    }

    private String getCode() {
      return sb.toString();
    }

    private void appendLine(String content) {
      sb.append(content);
      appendLineSeparator();
    }

    private void appendLineSeparator() {
      sb.append(System.lineSeparator());
    }

    private void appendIndentation(int indentation) {
      sb.append(getIndentationString(indentation));
    }

    private void appendId(ArNode stmt) {
      if (shouldPrintIdsAndFollowers) sb.append("/*" + stmt.getId() + "*/");
    }

    /**
     * Negative indentation is clamped to zero, so it yields an empty string rather than failing.
     */
    private String getIndentationString(int indentation) {
      return Strings.repeat(INDENT_CHARACTER, Math.max(0, indentation));
    }

    @Override
    public Void visit(ArObjectInitializer objectInitializer, Integer indentation) {
      appendId(objectInitializer);
      appendIndentation(indentation);
      sb.append("{").append(System.lineSeparator());
      Integer newIndent = indentation + 1;
      // Each property prints as key:value on its own line at one space deeper, not indentationStep
      // deeper; key and value are inline, as in an assignment.
      objectInitializer.getProperties().forEach((key, value) -> {
        appendIndentation(newIndent);
        key.accept(this, 0);
        sb.append(":");
        value.accept(this, 0);
        sb.append(System.lineSeparator());
      });
      // The closing brace gets no indentation, whatever the level of the opening brace.
      sb.append("}");
      appendFollowerIdsInNeeded(objectInitializer);

      return null;
    }

    @Override
    public Void visit(ArFile file, Integer indentation) {
      appendId(file);
      appendIndentation(indentation);
      appendLine(String.format("File %s", file.getFilepath()));
      // A file reached as a nested node prints only its "File path" line unless it is the root or
      // subtypes are enabled.
      if (shouldPrintType(file)) {
        printTypeComposites(file, indentation);
      }
      return null;
    }

    /**
     * Reference comparison: only the exact node passed to print counts as the root.
     */
    private boolean shouldPrintType(ArType t) {
      return t == root || shouldPrintSubtypes;
    }

    /**
     * Declarations come first, then statements, all at indentation plus indentationStep. A line
     * separator is added after each, because most visit methods end without one.
     */
    private void printTypeComposites(ArType type, Integer indentation) {
      int nextIndent = indentation + indentationStep;
      printList(type.getDeclarations(), nextIndent);
      type.getStatements().forEach(node -> {
        node.accept(this, nextIndent);
        appendLineSeparator();
      });
    }

    private void printList(List<? extends ArNode> list, int indentation) {
      list.forEach(node -> {
        node.accept(this, indentation);
        appendLineSeparator();
      });
    }

    /**
     * Only statements whose parent is an ArType get a suffix. The suffix is omitted where flow
     * just falls through to the next listed statement. Example: with statements [a(1), b(2),
     * c(3)], a with successors {2} prints nothing, a with {3} prints " -> 3", a with no successors
     * prints " -> stop", and c with no successors prints nothing because nothing follows it.
     */
    private void appendFollowerIdsInNeeded(ArNode stmt) {
      if (!shouldPrintIdsAndFollowers) return;

      if(stmt.getParent() instanceof ArType arType) {
        Set<ArNode> successors = stmt.getSuccessors();
        ArNode naturalSuccessorOrNull = null;
        List<ArNode> statements = arType.getStatements();
        // indexOf returns -1 when the node is not among the parent's statements; the natural
        // successor then stays null.
        int stmtIdx = statements.indexOf(stmt);
        {
          if (-1 != stmtIdx) {
            int nxtIdx = 1 + stmtIdx;
            if (nxtIdx < statements.size()) {
              naturalSuccessorOrNull = statements.get(nxtIdx);
            }
          }
        }
        {
          if(successors.isEmpty()) {
            if (null != naturalSuccessorOrNull) {
              sb.append(" -> stop");
            }

            return;
          }

          // A single successor that is the next listed statement is the implicit fall-through, so
          // nothing is printed.
          if(successors.size() == 1 && null != naturalSuccessorOrNull) {
            if (successors.iterator().next().getId() == naturalSuccessorOrNull.getId()) {
              return;
            }
          }
        }
        {
          // Ids are comma-separated in the order the successor set yields them.
          sb.append(" -> ");
          boolean first = true;

          for (ArNode successor : successors) {
            if (first) {
              first = false;
            } else {
              sb.append(LIST_SEPARATOR);
            }

            sb.append(successor.getId());
          }

        }
      }
    }

    /**
     * ArAssignmentCopyProperties also reaches this method through ArVisitor's default overload,
     * which is why the instanceof check picks the "=copy" operator here.
     */
    @Override
    public Void visit(ArAssignment assignment, Integer indentation) {
      appendId(assignment);
      appendIndentation(indentation);
      // The left- and right-hand sides are visited at indentation 0 so they print inline on the
      // assignment's line.
      assignment.getLhs().accept(this, 0);

      if (assignment instanceof ArAssignmentCopyProperties) {
        sb.append(" =copy ");
      } else {
        sb.append(" = ");
      }

      assignment.getRhs().accept(this, 0);
      appendFollowerIdsInNeeded(assignment);
      return null;
    }

    @Override
    public Void visit(ArIdentifier identifier, Integer indentation) {
      appendId(identifier);
      appendIndentation(indentation);
      sb.append(identifier.getName());
      appendFollowerIdsInNeeded(identifier);
      return null;
    }

    @Override
    public Void visit(ArLiteral<?> literal, Integer indentation) {
      appendId(literal);
      appendIndentation(indentation);

      // String values are appended unchanged between double quotes; other literals print their
      // value as is.
      if (literal instanceof ArStringLiteral) {
        sb.append("\"").append(literal.getValue()).append("\"");
      } else {
        sb.append(literal.getValue());
      }
      appendFollowerIdsInNeeded(literal);
      return null;
    }

    @Override
    public Void visit(ArExitNode exitNode, Integer indentation) {
      appendId(exitNode);
      appendIndentation(indentation);
      // The containing type is appended through its own string conversion.
      sb.append("ExitNode of ").append(exitNode.getContainingType());
      appendFollowerIdsInNeeded(exitNode);
      return null;
    }

    @Override
    public Void visit(ArExternalType externalType, Integer indentation) {
      appendId(externalType);
      appendIndentation(indentation);
      sb.append("ExternalType(\"name = ")
              .append(externalType.getName())
              .append("\")");
      appendFollowerIdsInNeeded(externalType);
      return null;
    }

    @Override
    public Void visit(ArEntryNode entryNode, Integer indentation) {
      appendId(entryNode);
      appendIndentation(indentation);
      sb.append("EntryNode of ").append(entryNode.getContainingType());
      appendFollowerIdsInNeeded(entryNode);
      return null;
    }

    @Override
    public Void visit(ArMethod method, Integer indentation) {
      appendId(method);
      appendIndentation(indentation);
      // Parameters are joined with ", ", e.g. [a, b] gives "function f (a, b)".
      String parameters = String.join(LIST_SEPARATOR + " ",
              method.getParametersWithXArgs().toArray(new String[0]));
      appendLine(String.format("function %s (%s)", method.getName(), parameters));
      if (shouldPrintType(method)) {
        // The extra 4 is added on top of indentationStep. With a step of 2, a method at
        // indentation 2 has its body at 8, where a class at 2 would have its body at 4.
        printTypeComposites(method, indentation + 4);
      }

      return null;
    }

    @Override
    public Void visit(ArClass arClass, Integer indentation) {
      appendId(arClass);
      appendIndentation(indentation);
      // "extends" is always printed; a class with no superclass expressions shows "Class A extends
      // ()".
      sb.append(String.format("Class %s extends ", arClass.getName()));
      appendSuperClassExpressions(arClass);
      appendLineSeparator();

      if (shouldPrintType(arClass)) {
        printTypeComposites(arClass, indentation);
      }
      return null;
    }

    @Override
    public Void visit(ArImport importNode, Integer indentation) {
      appendId(importNode);
      appendIndentation(indentation);
      // An optional "name <- " prefix shows the identifier receiving the import's result.
      sb.append(mkTxtForResultIdentifier(importNode.getIdentifierForResultOrNull()));
      if (shouldPrintImportPath)
        sb.append(String.format("Import(%s)[%s]",importNode.getName(), importNode.getImportedFilepathOrNull()));
      else
        sb.append(String.format("Import(%s)",importNode.getName()));

      appendFollowerIdsInNeeded(importNode);
      return null;
    }

    @Override
    public Void visit(ArMethodInvocation methodInvocation, Integer indentation) {
      appendId(methodInvocation);
      appendIndentation(indentation);
      // Prints "result <- target.method(args)". The ".method" part is left out when there is no
      // method name, so the target itself is shown as the callee.
      sb.append(mkTxtForResultIdentifier(methodInvocation.getIdentifierForResultOrNull()));
      methodInvocation.getTarget().accept(this, 0);

      String methodNameOrNull = methodInvocation.getMethodNameOrNull();
      if(null != methodNameOrNull ) {
        sb.append(".");
        sb.append(methodNameOrNull);
      }
      appendArguments(methodInvocation);
      appendFollowerIdsInNeeded(methodInvocation);
      return null;
    }

    /**
     * Named parameters label the trailing arguments. firstNamedArgumentIdx = max(0, arguments -
     * names). With 3 arguments and names [k], it is 2 and the output is "(a, b, k = c)". With more
     * names than arguments it is 0, and names are used from the start.
     */
    private void appendArguments(ArMethodInvocation methodInvocation) {
      sb.append("(");

      List<ArNode> arguments = methodInvocation.getArguments();
      if (!arguments.isEmpty()) {

        List<String> paramNames = methodInvocation.getNamedParameters();
        int firstNamedArgumentIdx = Math.max(0, arguments.size() - paramNames.size());

        // At least one argument is present
        ArNode first = arguments.get(0);

        // The index is 0 only when there are at least as many names as arguments, and there is at
        // least one argument, so paramNames.get(0) exists here.
        if(0 >= firstNamedArgumentIdx) {
          sb.append(paramNames.get(0));
          sb.append(" = ");
        }

        first.accept(this, 0);

        for (int i = 1; i < arguments.size(); i++) {
          sb.append(",").append(" ");

          if(i >= firstNamedArgumentIdx) {
            sb.append(paramNames.get(i - firstNamedArgumentIdx));
            sb.append(" = ");
          }
          arguments.get(i).accept(this, 0);
        }
      }
      sb.append(")");
    }

    /**
     * Superclass expressions are printed inline, comma-separated, inside parentheses; an empty
     * list gives "()".
     */
    private void appendSuperClassExpressions(ArClass arClass) {
      sb.append("(");

      List<ArNode> expressions = arClass.getSuperClassExpressions();
      if (!expressions.isEmpty()) {
        // At least one argument is present
        ArNode first = expressions.get(0);
        first.accept(this, 0);

        for (int i = 1; i < expressions.size(); i++) {
          sb.append(",").append(" ");
          expressions.get(i).accept(this, 0);
        }
      }
      sb.append(")");
    }

    @Override
    public Void visit(ArReturn returnNode, Integer indentation) {
      appendId(returnNode);
      appendIndentation(indentation);
      sb.append("return ");
      returnNode.getExpression().accept(this, 0);
      appendFollowerIdsInNeeded(returnNode);
      return null;
    }

    @Override
    public Void visit(ArTest testNode, Integer indentation) {
      appendId(testNode);
      appendIndentation(indentation);
      sb.append("Test ");
      // Only the tested identifier's name is printed.
      sb.append(testNode.getTestingIdentifier().getName());
      appendFollowerIdsInNeeded(testNode);
      return null;
    }

    @Override
    public Void visit(ArMemberExpression memberExpression, Integer indentation) {
      appendId(memberExpression);
      appendIndentation(indentation);
      memberExpression.getObject().accept(this, 0);
      sb.append(".").append(memberExpression.getMember());
      appendFollowerIdsInNeeded(memberExpression);
      return null;
    }

    @Override
    public Void visit(ArImportAll importAll, Integer indentation) {
      appendId(importAll);
      appendIndentation(indentation);

      // The imported path is always shown here, regardless of shouldPrintImportPath.
      sb.append(String.format("%sImportAll(%s)[%s]",
              mkTxtForResultIdentifier(importAll.getIdentifierForResultOrNull()),
              importAll.getName(),
              importAll.getImportedFilepathOrNull()));

      appendFollowerIdsInNeeded(importAll);
      return null;
    }

    /**
     * Returns "" when there is no result identifier, otherwise "name <- ".
     */
    private String mkTxtForResultIdentifier(ArIdentifier identifierForResultOrNull) {
      return null == identifierForResultOrNull ? "" : identifierForResultOrNull.getName() + " <- ";
    }

    @Override
    public Void visit(ArUnpackArgument unpackArgument, Integer indentation) {
      appendId(unpackArgument);
      appendIndentation(indentation);
      sb.append("*");
      unpackArgument.getExpression().accept(this, 0);
      appendFollowerIdsInNeeded(unpackArgument);
      return null;
    }

    /**
     * Overrides ArVisitor's throwing fallback, so any node type without its own overload prints as
     * "SimpleName of containingType".
     */
    @Override
    public Void visit(ArNode node, Integer indentation) {
      appendId(node);
      appendIndentation(indentation);
      sb.append(node.getClass().getSimpleName()).append(" of ").append(node.getContainingType());
      appendFollowerIdsInNeeded(node);
      return null;
    }

    @Override
    public Void visit(ArSyntheticInvocation syntheticInvocation, Integer indentation) {
      appendId(syntheticInvocation);
      appendIndentation(indentation);
      // Only the target's fully qualified name is shown; no arguments are printed.
      sb.append(mkTxtForResultIdentifier(syntheticInvocation.getIdentifierForResultOrNull()))
              .append("Synthetic call for ").append(syntheticInvocation.getTarget().getFullyQualifiedName());
      appendFollowerIdsInNeeded(syntheticInvocation);
      return null;
    }

    @Override
    public Void visit(ArImportIntoState importIntoState, Integer indentation) {
      appendId(importIntoState);
      appendIndentation(indentation);
      // The runtime class name is printed, followed by the imported node rendered inline in
      // parentheses.
      sb.append(importIntoState.getClass().getSimpleName());
      sb.append("(");
      importIntoState.getBeingImported().accept(this, 0);
      sb.append(")");
      appendFollowerIdsInNeeded(importIntoState);
      return null;
    }
  }
}
