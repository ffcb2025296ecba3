package ru.dalbeza.project1.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import ru.dalbeza.project1.App;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.util.UiUtil;

/**
 * EditableField
 * Контрол для редактируемых полей с заголовком
 * <p>
 * Данный контрол состоит из шаблона TextView, EditText, ImageView
 */
public class EditableField {

	/**
	 * Every FieldType needs an entry in LABELS, HINTS and ICONS. A missing key yields null, and
	 * unboxing that null for setText or setHint throws.
	 */
	private final static Map<FieldType, Integer> LABELS = new HashMap<FieldType, Integer>() {{
		put(FieldType.Email, R.string.field_label_email);
		put(FieldType.Name, R.string.field_label_name);
		put(FieldType.Login, R.string.login);
	}};
	private final static Map<FieldType, Integer> HINTS = new HashMap<FieldType, Integer>() {{
		put(FieldType.Email, R.string.field_hint_email);
		put(FieldType.Name, R.string.field_hint_name);
		put(FieldType.Login, R.string.login);
	}};
	/**
	 * Drawables are loaded once at class initialisation through App, so App must exist first. Each
	 * type's single Drawable object is shared by every field of that type.
	 */
	private final static Map<FieldType, Drawable> ICONS = new HashMap<FieldType, Drawable>() {{
		put(FieldType.Email, App.getInstance().getDrawable(R.drawable.email));
		put(FieldType.Name, App.getInstance().getDrawable(R.drawable.name));
		put(FieldType.Login, App.getInstance().getDrawable(R.drawable.login));
	}};
	private String value;
	private Context context;
	private RelativeLayout mainView;
	//Элементы View
	private TextView titleView;
	public EditText editView;
	private ImageView imgIcon;
	private ImageView btnEdit;
	private ImageView btnClose;
	private ImageView imgConfirmed;


	/**
	 * Конструктор
	 * @param layout               Представление, содержащее группу элементов
	 * @param fieldType            Тип
	 * @param editorActionListener Событие по нажатию кнопки-клавиши на клавиатуре (напр: Новая строка)
	 * @param context              Контекст, содержащий данный контрол
	 */
	public EditableField(RelativeLayout layout, final FieldType fieldType, final TextView.OnEditorActionListener editorActionListener, final Context context, Boolean editable) {
		// Only layout and fieldType are checked; context and editable are used as given.
		if (layout == null || fieldType == null) {
			throw new IllegalArgumentException("Editable field: mainView or type is null!");
		} else {
			// На всякий случай сохраним контекст
			this.context = context;

			// Вью разметки элемента
			mainView = layout;

			// Текст надписи
			TextView label = (TextView) mainView.findViewById(R.id.label);
			label.setText(LABELS.get(fieldType));

			// Сам редактируемый текст
			titleView = (TextView) mainView.findViewById(R.id.title);

			// Для редактирования
			editView = (EditText) mainView.findViewById(R.id.value);
			editView.setHint(HINTS.get(fieldType));

			// Значок/иконка для текущей строки
			imgIcon = (ImageView) mainView.findViewById(R.id.icon);
			imgIcon.setImageDrawable(ICONS.get(fieldType));

			// Кнопки: вкл/откл редактирования
			btnEdit = (ImageView) mainView.findViewById(R.id.btn_edit);
			btnClose = (ImageView) mainView.findViewById(R.id.btn_close);

			// данное поле не редактируется, скрываем кнопку
			if (!editable) {
				// Read-only fields bind imgConfirmed and return here; setValue("") does not run
				// for them.
				imgConfirmed = (ImageView) mainView.findViewById(R.id.img_confirmed);
				btnEdit.setVisibility(View.GONE);
				btnClose.setVisibility(View.GONE);
				return;
			} else {
				editView.setOnEditorActionListener(editorActionListener);
				editView.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {

					}

					@Override
					public void afterTextChanged(Editable s) {
						// Typed text updates value and the title as the user types, so getValue
						// reflects edits before the editor is closed.
						value = s.toString();
						titleView.setText(value);
					}
				});

				// Скрываем поле редактирования
				editView.setVisibility(View.GONE);

				// Включаем обработчик - по нажатию кнопки "Редактировать"
				btnEdit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						enableEdit();
					}
				});

				// Включаем обработчик - по нажатию кнопки "Закрыть"
				btnClose.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						closeEdit();
					}
				});
			}
			// значок "подтвержено"
			imgConfirmed = (ImageView) mainView.findViewById(R.id.img_confirmed);

			// Starts empty, with value, title and edit text all holding the same string.
			setValue("");
		}
	}


	/**
	 * Отключаем возможность редактирования текста
	 */
	public void disableEdit() {
		titleView.setVisibility(View.VISIBLE);
		btnEdit.setVisibility(View.GONE);
		btnClose.setVisibility(View.GONE);
		editView.setVisibility(View.GONE);
		imgConfirmed.setVisibility(View.VISIBLE);
	}


	/**
	 * Включаем возможность редактирования текста
	 */
	public void enableEdit() {
		titleView.setVisibility(View.GONE);
		btnEdit.setVisibility(View.GONE);
		btnClose.setVisibility(View.VISIBLE);
		editView.setVisibility(View.VISIBLE);
		focusEditView();
	}


	/**
	 * Прекращаем редактировать текст
	 */
	public void closeEdit() {
		titleView.setVisibility(View.VISIBLE);
		btnEdit.setVisibility(View.VISIBLE);
		btnClose.setVisibility(View.GONE);
		// context must be an Activity here, or the cast throws.
		UiUtil.hideSoftKeyboard((Activity) context);
		editView.setVisibility(View.GONE);
	}


	/**
	 * Задаём значение текста
	 *
	 * @param text Текст для заголовка
	 */
	public void setValue(String text) {
		// null becomes "", so value, title and edit text never hold null after this call.
		if (text == null) text = "";

		value = text;
		// Сохраним в переменную и выставим текст каждому элементу
		titleView.setText(text);
		editView.setText(text);
	}

	public void focusEditView(){
		UiUtil.showKeyboard(editView, context);
		// Puts the cursor after the last character.
		editView.setSelection(editView.getText().length());
	}

	/**
	 * Отображаем контрол
	 */
	public void show() {
		this.mainView.setVisibility(View.VISIBLE);
	}


	/**
	 * Скрываем контрол
	 */
	public void hide() {
		this.mainView.setVisibility(View.GONE);
	}


	/**
	 * Получаем текстовое значение поля со страницы
	 *
	 * @return Текст с заголовка/поля редактирования
	 */
	public String getValue() {
		return value == null ? "" : value;
	}

	/**
	 * Типы доступных меток (подсказок, заголовков и т.д.)
	 */
	public enum FieldType {
		Email,
		Name,
		Login
	}
}
