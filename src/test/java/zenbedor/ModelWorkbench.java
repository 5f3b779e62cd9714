/*
 * Opens the bundled Application.e4xmi model and builds a shell that stands in for the workbench,
 * so tests can drive the real parts and handlers. Every rendered part is made with e4 injection
 * into its own Composite and child context, and handlers are found by model element and invoked
 * through @Execute. EPartService and IWorkbench are supplied as reflection proxies: part lookups
 * go back to the model, and a close call only sets the closed flag. Widget helpers walk a part's
 * Composite tree to reach its Lists, Table, Text and editor, and answer() presses dialog buttons
 * from a timer.
 */
package zenbedor;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.internal.workbench.E4XMIResourceFactory;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.MContribution;
import org.eclipse.e4.ui.model.application.impl.ApplicationPackageImpl;
import org.eclipse.e4.ui.model.application.ui.MDirtyable;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.menu.MToolItem;
import org.eclipse.e4.ui.workbench.IWorkbench;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

import zenbedor.parts.H2DB;
import zenbedor.parts.SQLPart;

/**
 * テスト用のワークベンチ: 同梱の Application.e4xmi を読み、ワークベンチと同じように
 * パートを e4 の DI で作り、ハンドラをモデルの項目から @Execute で実行する。
 */
public class ModelWorkbench {
	public static final String DATABASE = "zenbedor.part.Database", SQL = "zenbedor.part.SQL", RESULT = "zenbedor.part.Result";
	public final Display display = Display.getDefault();
	public final Shell shell = new Shell(display);
	/**
	 * Field initializers run in order before the constructor body, so the model is loaded and the
	 * root context exists before any part is built.
	 */
	public final MApplication application = load();
	public final IEclipseContext context = EclipseContextFactory.create();
	public final Map<String, Composite> composites = new HashMap<>();
	public boolean closed;
	public String dialogText;

	/**
	 * The e4xmi factory and the application package must both be registered, or the resource set
	 * can neither parse the file nor resolve its types. The relative file URI resolves against the
	 * working directory, and the first root object is the application.
	 */
	public static MApplication load() {
		ResourceSet resourceSet = new ResourceSetImpl();
		resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("e4xmi", new E4XMIResourceFactory());
		resourceSet.getPackageRegistry().put(ApplicationPackageImpl.eNS_URI, ApplicationPackageImpl.eINSTANCE);
		return (MApplication) resourceSet.getResource(URI.createFileURI("Application.e4xmi"), true).getContents().get(0);
	}

	// モデルの要素を順に返す
	public List<MUIElement> elements() {
		List<MUIElement> list = new ArrayList<>();
		// getAllContents walks containment depth-first, parents before children, so list order is
		// model order. Elements that are not MUIElement are skipped, and each call walks the model
		// again.
		EcoreUtil.getAllContents(List.of(application)).forEachRemaining(o -> {
			if (o instanceof MUIElement) list.add((MUIElement) o);
		});
		return list;
	}

	// contributionURI のクラスを読み込む
	public static Class<?> contributionClass(MContribution contribution) throws ClassNotFoundException {
		String uri = contribution.getContributionURI();
		return Class.forName(uri.substring(uri.lastIndexOf('/') + 1));
	}

	public ModelWorkbench() throws Exception {
		shell.setLayout(new FillLayout());
		context.set(Shell.class, shell);
		context.set(EPartService.class, (EPartService) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { EPartService.class },
				(proxy, method, args) -> method.getName().equals("findPart") ? find(MPart.class, (String) args[0]) : null));
		context.set(IWorkbench.class, (IWorkbench) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IWorkbench.class }, (proxy, method, args) -> closed |= method.getName().equals("close")));
		// ワークベンチと同じく、モデルの順にパートを作る
		for (MUIElement element : elements()) {
			if (element instanceof MPart part && part.isToBeRendered()) {
				Composite composite = new Composite(shell, SWT.NONE);
				// Each part gets a child context, so its Composite, MPart and MDirtyable are
				// visible only to that part, while Shell and the services come from the shared
				// parent.
				IEclipseContext partContext = context.createChild();
				partContext.set(Composite.class, composite);
				partContext.set(MPart.class, part);
				partContext.set(MDirtyable.class, part);
				part.setObject(ContextInjectionFactory.make(contributionClass(part), partContext));
				// Only rendered parts get a Composite here. widget() on any other id finds
				// nothing, and its get(index) throws IndexOutOfBoundsException.
				composites.put(part.getElementId(), composite);
			}
		}
		shell.setSize(1000, 800);
		shell.open();
	}

	public <T extends MUIElement> T find(Class<T> type, String id) {
		for (MUIElement element : elements()) {
			// Returns the first match in model order, or null if no element has both the type and
			// the id.
			if (type.isInstance(element) && id.equals(element.getElementId())) return type.cast(element);
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public <T> T part(String id) {
		// Throws NullPointerException when no part has the id; a wrong type argument surfaces as
		// ClassCastException at the caller's assignment.
		return (T) find(MPart.class, id).getObject();
	}

	// パートの中で index 番目の type のウィジェット
	public <T extends Control> T widget(String partId, Class<T> type, int index) {
		List<T> found = new ArrayList<>();
		collect(composites.get(partId), type, found);
		return found.get(index);
	}

	/**
	 * Pre-order: the control itself comes first, then each child in getChildren order, so index
	 * counts a container before anything inside it.
	 */
	private static <T extends Control> void collect(Control control, Class<T> type, List<T> found) {
		if (type.isInstance(control)) found.add(type.cast(control));
		if (control instanceof Composite composite) {
			for (Control child : composite.getChildren()) collect(child, type, found);
		}
	}

	public List<String> tables() {
		return Arrays.asList(widget(DATABASE, org.eclipse.swt.widgets.List.class, 0).getItems());
	}

	public Table table() {
		return widget(RESULT, Table.class, 0);
	}

	public String message() {
		return widget(RESULT, Text.class, 0).getText();
	}

	public StyledText editor() {
		return widget(SQL, StyledText.class, 0);
	}

	// SQL エディタに書いて SQLExecHandler で実行する
	public void exec(String sql) throws Exception {
		this.<SQLPart>part(SQL).setSQLText(sql);
		run("SQLExecHandler");
	}

	public int count(String table) throws Exception {
		exec("SELECT COUNT(*) FROM " + table);
		// Reads the first cell of the first result row; the table name is placed into the SQL text
		// as given.
		return Integer.parseInt(table().getItem(0).getText(0));
	}

	/** メニューかツールバーで handler のクラスを名前に持つ項目を、ワークベンチと同じく @Execute で実行する。 */
	public void run(String handler) throws Exception {
		for (MUIElement element : elements()) {
			if (element instanceof MContribution item && item.getContributionURI() != null
					&& item.getContributionURI().endsWith("/zenbedor.handlers." + handler)) {
				IEclipseContext local = EclipseContextFactory.create();
				if (item instanceof MToolItem toolItem) local.set(MToolItem.class, toolItem);
				// Each call makes a fresh handler from the shared root context. The local context
				// wins during invoke, which is how a tool item reaches an @Execute parameter.
				Object object = ContextInjectionFactory.make(contributionClass(item), context);
				ContextInjectionFactory.invoke(object, Execute.class, context, local, null);
				return;
			}
		}
		// Reached only when no contribution URI ends with that handler class, so a renamed or
		// removed handler fails the test.
		throw new AssertionError(handler + " はモデルのどの項目からも実行されない");
	}

	/** 次に開くダイアログの文を dialogText に取り、ボタン（0 = OK、1 = Cancel）を押す。 */
	public void answer(int button) {
		// Call this before run(), because the handler waits in the dialog's event loop until the
		// timer fires. If no dialog is visible yet, it reschedules itself every 200 ms until one
		// appears.
		display.timerExec(200, () -> {
			for (Shell dialog : display.getShells()) {
				if (dialog != shell && dialog.isVisible()) {
					dialogText = dialog.getText();
					List<Label> labels = new ArrayList<>();
					collect(dialog, Label.class, labels);
					// dialogText is the title followed by each Label's text on its own line, in
					// widget-tree order.
					for (Label label : labels) dialogText += "\n" + label.getText();
					List<Button> buttons = new ArrayList<>();
					collect(dialog, Button.class, buttons);
					// The button is chosen by its data value, not its label. get() throws
					// NoSuchElementException if no button carries that index.
					buttons.stream().filter(b -> Integer.valueOf(button).equals(b.getData())).findFirst().get()
							.notifyListeners(SWT.Selection, null);
					return;
				}
			}
			answer(button);
		});
	}

	public void dispose() {
		shell.dispose();
	}

	// テストの準備に SQL を自動コミットで実行する
	public static void sql(String sql) throws Exception {
		H2DB db = new H2DB();
		// Opened with true for auto-commit, so each setup statement takes effect before the
		// workbench connects.
		Connection con = db.createConnection(true);
		try (Statement stmt = con.createStatement()) {
			stmt.execute(sql);
		}
		db.closeConnection(con);
	}
}
