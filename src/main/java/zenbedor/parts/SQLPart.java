/*
 * Provides the SQL input editor: a StyledText with a 12-point font and per-line syntax colouring,
 * whose contents other code reads and writes through getSQLText, setSQLText, insertWord and
 * clearSQL. The Result part is looked up once at creation, and every edit clears that part's
 * message. HilightListener recomputes the styles for each line SWT asks about, colouring keywords
 * blue and string and number literals dark magenta.
 */
package zenbedor.parts;

import java.util.ArrayList;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.model.application.ui.MDirtyable;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.LineStyleEvent;
import org.eclipse.swt.custom.LineStyleListener;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class SQLPart {
	private MPart mpartResult;
	private StyledText textInput;

	//このpartのdirty stateをトラッキングするpart
	@Inject
	private MDirtyable dirty;

	@Inject
	private MPart mpartSQL;

	@PostConstruct
	public void createComposite(Composite parent, EPartService partService) {
		parent.setLayout(new GridLayout(1, false));
		// This lookup runs once, and the modify listener below reuses the stored reference on
		// every edit.
		this.mpartResult = partService.findPart("zenbedor.part.Result");
		
		this.textInput = new StyledText(parent, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		Display display = parent.getShell().getDisplay();
		Font font = textInput.getFont();
		FontData fontData[] = font.getFontData();
		// Each FontData is a copy, so setting its height alters only the new font built below.
		for(FontData fd : fontData){
			fd.setHeight(12);
		}
		Font newFont = new Font(display, fontData);
		textInput.setFont(newFont);
		// The font is created here and disposed along with the widget; the system colours are not
		// disposed because SWT owns them.
		textInput.addDisposeListener(e -> newFont.dispose());
		Color blue = display.getSystemColor(SWT.COLOR_BLUE);
		Color magenta = display.getSystemColor(SWT.COLOR_DARK_MAGENTA);
		textInput.addLineStyleListener(new HilightListener(blue,magenta));
		textInput.setLayoutData(new GridData(GridData.FILL_BOTH));
 
		//SQLの内容が変更されたときにエラーメッセージをクリアする。
		textInput.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				final ResultPart result = (ResultPart)mpartResult.getObject();
				result.clearErrorMessage();
			}		
		});

		textInput.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
				if ((e.stateMask & SWT.CONTROL) != 0) {
					// Ctrl+A selects the whole SQL text.
					if (e.keyCode=='a') {
						textInput.selectAll();
					}
				}
			}
			
			public void keyReleased(KeyEvent e) {
			}
		});
	}
	

	@Focus
	public void setFocus() {
		textInput.setFocus();
	}

	/**
	 * アプリケーションの保存処理
	 * dirty状態を解除する。
	 */
	@Persist
	public void save() {
		dirty.setDirty(false);
	}

	//SQLテキストを返却する。
	public String getSQLText() {
		return textInput.getText();
	}
	
	//SQLテキストを設定する。
	public void setSQLText(String sqlText) {
		this.textInput.setText(sqlText);
		// The caret moves to the end so typing continues after the text that was set.
		this.textInput.setCaretOffset(sqlText.length()); //カーソル位置をテキストの終端に変更
		this.textInput.setFocus();
	}
		
	//カーソル位置に文字列を追加する。
	public void insertWord(String word) {
		this.textInput.insert(word);
		// The caret is moved forward by the word's length; for example, with the caret at 7 and
		// the word "FROM", it ends at 11, just after the insertion.
		int pos = this.textInput.getCaretOffset()+word.length();
		this.textInput.setCaretOffset(pos); //カーソル位置を追加した文字列の後ろに変更
		this.textInput.setFocus();		
	}

	public void clearSQL() {
		this.textInput.setText("");
	}
	
	class HilightListener implements LineStyleListener {
		private Color color;
		private Color color2;
		
		public HilightListener(Color color, Color color2) {
			this.color = color;
			this.color2 = color2;
		}
		
		/**
		 * Each keyword is matched only as a whole word against the upper-cased line.
		 */
		private String[] keywords = {"SELECT","INSERT","UPDATE","DELETE","FROM","FOR","TO","WHERE","GROUP","ORDER","BY","HAVING","DESC","ASC","LIMIT","OFFSET","FETCH","FIRST","NEXT","ROWS","ROW","ONLY","WITH","DISTINCT","VALUES","SET","ALL","SOME","ANY","INNER","OUTER","LEFT","RIGHT","CROSS","JOIN","AS","ON","INTO","IS","IN","UNION","EXCEPT","INTERSECT","BEGIN","COMMIT","ROLLBACK","TRANSACTION","CREATE","DROP","ALTER","TABLE","VIEW","INDEX","CONSTRAINT","PRIMARY","KEY","COLUMN","TO","RENAME","NOT","NULL","AND","OR","BETWEEN","EXISTS","LIKE","CASE","WHEN","THEN","ELSE","END","TRUE","FALSE","BOOLEAN","DATE","TIME","TIMESTAMP","VARCHAR","CHAR","INTEGER","DECIMAL","REAL","DOUBLE","CAST","YEAR","MONTH","DAY","HOUR","MINUTE","SECOND"};
		
		public void lineGetStyle(LineStyleEvent event) {
			// Upper-casing the line lets lowercase keywords match too, while match positions still
			// index into the line.
			String text = event.lineText.toUpperCase();
			ArrayList<StyleRange> styles = new ArrayList<StyleRange>();
			for (String keyword : keywords) {
				int len = keyword.length();
				// The \b boundaries stop partial matches, so ROW does not match inside ROWS.
				String keywordregexp =  "\\b(" + keyword + ")\\b";
				Matcher matcher = Pattern.compile(keywordregexp).matcher(text);
				while (matcher.find()) {
					final MatchResult mresult = matcher.toMatchResult();
					StyleRange range = new StyleRange();
					// StyleRange offsets are document offsets, so the line's start offset is added
					// to the match's position within the line.
					range.start = event.lineOffset + mresult.start(1);
					range.length = len;
					range.foreground = color;
					styles.add(range);
				}
			}
			//文字列リテラル
			String literalregexp = "'([^']*(''[^']*)*')";
			Matcher matcher = Pattern.compile(literalregexp,Pattern.DOTALL).matcher(text);
			while (matcher.find()) {
				final MatchResult mresult = matcher.toMatchResult();
				StyleRange range = new StyleRange();
				range.start = event.lineOffset + mresult.start(1);
				range.length = mresult.end(1) - mresult.start(1);
				range.foreground = color2;
				styles.add(range);
			}
			
			//数値リテラル
			String numliteralregexp = "\\b([0-9]+\\.[0-9]+|[0-9]+)\\b";
			Matcher nummatcher = Pattern.compile(numliteralregexp,Pattern.DOTALL).matcher(text);
			while (nummatcher.find()) {
				final MatchResult mresult = nummatcher.toMatchResult();
				StyleRange range = new StyleRange();
				range.start = event.lineOffset + mresult.start(1);
				range.length = mresult.end(1) - mresult.start(1);
				range.foreground = color2;
				styles.add(range);
			}
			
			// The array holds keyword ranges first, then string literal ranges, then number
			// ranges, in the order they were found.
			event.styles = styles.toArray(new StyleRange[styles.size()]);
		}
	}
}
