// Stand-in for the platform: the parsed form of a script, telling whether it is a predicate and holding its breakpoints.
package kd.isc.iscb.util.script;

import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.openjdk.nashorn.api.tree.CompilationUnitTree;
import org.openjdk.nashorn.api.tree.ExpressionStatementTree;
import org.openjdk.nashorn.api.tree.Parser;
import org.openjdk.nashorn.api.tree.Tree;

public final class Program {
	private static final EnumSet<Tree.Kind> PREDICATES = EnumSet.of(Tree.Kind.EQUAL_TO, Tree.Kind.NOT_EQUAL_TO,
			Tree.Kind.STRICT_EQUAL_TO, Tree.Kind.STRICT_NOT_EQUAL_TO, Tree.Kind.LESS_THAN, Tree.Kind.LESS_THAN_EQUAL,
			Tree.Kind.GREATER_THAN, Tree.Kind.GREATER_THAN_EQUAL, Tree.Kind.CONDITIONAL_AND, Tree.Kind.CONDITIONAL_OR,
			Tree.Kind.LOGICAL_COMPLEMENT, Tree.Kind.INSTANCE_OF, Tree.Kind.IN, Tree.Kind.BOOLEAN_LITERAL);

	private final String text;
	private final boolean predicate;
	private final AtomicInteger breakpoints = new AtomicInteger();

	Program(String text, String source) {
		this.text = text;
		this.predicate = lastIsPredicate(source);
	}

	private static boolean lastIsPredicate(String text) {
		CompilationUnitTree unit = Parser.create().parse("<script>", text, null);
		if (unit == null || unit.getSourceElements().isEmpty()) {
			return false;
		}
		List<? extends Tree> elements = unit.getSourceElements();
		Tree last = elements.get(elements.size() - 1);
		return last instanceof ExpressionStatementTree
				&& PREDICATES.contains(((ExpressionStatementTree) last).getExpression().getKind());
	}

	public boolean isPredicate() {
		return predicate;
	}

	public String getText() {
		return text;
	}

	public void attachBreakpoint() {
		breakpoints.incrementAndGet();
	}

	public void detachBreakpoint() {
		breakpoints.updateAndGet(n -> n > 0 ? n - 1 : 0);
	}

	public boolean hasBreakpoint() {
		return breakpoints.get() > 0;
	}
}
